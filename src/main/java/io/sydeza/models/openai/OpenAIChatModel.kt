/*
 * Talks to a Chat Completions endpoint. send() builds one body for invoke() and stream(),
 * toOpenAI() maps each message to its role, and the reply's first choice becomes an
 * AssistantMessage with the server's own usage. invoke() turns failures into ErrorOutput, while
 * stream() throws them.
 */
package io.sydeza.models.openai

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.*
import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Chat Completions client; OpenAI-compatible providers subclass it with their own [baseUrl]. */
open class OpenAIChatModel(
    override val name: String,
    private val apiKey: String,
    private val baseUrl: String = "https://api.openai.com/v1",
    private val httpClient: HttpClient = createOpenAIHttpClient(),
    private val capabilities: Set<Capability> = defaultCapabilities(name),
) : StreamingChatModel {
    override fun supports(capability: Capability) = capability in capabilities

    override suspend fun invoke(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext) = try {
        val response = httpClient.post("$baseUrl/chat/completions") { send(prompt, config, false) }
            .body<OpenAIChatResponse>()
        // An empty choices list throws here, so it ends as ErrorOutput.
        val message = response.choices.first().message
        val toolCalls = message?.toolCalls.orEmpty().map { ToolCall(it.id, it.function.name, it.function.arguments) }
        // Null content, as in a pure tool call, becomes empty text.
        ModelOutput.ChatOutput(AssistantMessage(message?.content?.jsonPrimitive?.content.orEmpty(), toolCalls), response.usage)
    } catch (e: Exception) {
        // Any exception, including an error status, becomes ErrorOutput.
        ModelOutput.ErrorOutput(e)
    }

    /**
     * The stream stops at the [DONE] marker, which is not JSON; chunks without delta content are
     * skipped.
     */
    override fun stream(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext): Flow<ChatChunk> =
        httpClient.postEvents("$baseUrl/chat/completions") { send(prompt, config, true) }
            .takeWhile { it != "[DONE]" }
            .mapNotNull { providerJson.decodeFromString<OpenAIChatResponse>(it).choices.firstOrNull()?.delta?.content }
            .map(::ChatChunk)

    /**
     * The stream flag is always written: false from invoke() and true from stream().
     */
    private fun HttpRequestBuilder.send(prompt: ChatPromptValue, config: ModelConfig?, stream: Boolean) {
        bearerAuth(apiKey)
        setBody(
            OpenAIChatRequest(
                model = name,
                messages = prompt.messages.map { it.toOpenAI() },
                temperature = config?.temperature?.toDouble(),
                maxTokens = config?.maxTokens,
                stop = config?.stop,
                stream = stream,
                tools = config?.tools?.map { OpenAITool(function = OpenAIFunction(it.name, it.description, it.parameters)) },
                toolChoice = config?.toolChoice,
            ),
        )
    }

    /**
     * An assistant's empty toolCalls list is turned into null, so the key is dropped and tool
     * calls are sent only when present.
     */
    private fun ChatMessage.toOpenAI(): OpenAIMessage {
        // Every role sends its content as a JSON string, including an assistant turn with empty
        // text.
        val text = JsonPrimitive(content)
        return when (this) {
            is SystemMessage -> OpenAIMessage("system", text)
            is UserMessage -> OpenAIMessage("user", text)
            is ToolMessage -> OpenAIMessage("tool", text, toolCallId = toolCallId)
            is AssistantMessage -> OpenAIMessage(
                "assistant",
                text,
                toolCalls.map { OpenAIToolCall(it.id, function = OpenAIFunctionCall(it.name, it.arguments)) }.ifEmpty { null },
            )
        }
    }

    /**
     * The check matches "reasoner" anywhere in the name, so any such name loses TOOLS and
     * chatFor(TOOLS) passes it over.
     */
    companion object {
        /** Every capability, except tools for a reasoning-only model such as `deepseek-reasoner`. */
        fun defaultCapabilities(name: String): Set<Capability> =
            Capability.entries.toSet() - if ("reasoner" in name) setOf(Capability.TOOLS) else emptySet()
    }
}
