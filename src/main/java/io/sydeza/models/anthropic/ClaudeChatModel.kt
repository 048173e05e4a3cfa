package io.sydeza.models.anthropic

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.AssistantMessage
import io.sydeza.models.ChatChunk
import io.sydeza.models.ChatMessage
import io.sydeza.models.ChatPromptValue
import io.sydeza.models.ModelConfig
import io.sydeza.models.ModelOutput
import io.sydeza.models.StreamingChatModel
import io.sydeza.models.SystemMessage
import io.sydeza.models.ToolCall
import io.sydeza.models.ToolMessage
import io.sydeza.models.Usage
import io.sydeza.models.openai.createOpenAIHttpClient
import io.sydeza.models.openai.postEvents
import io.sydeza.models.openai.providerJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/** Anthropic Messages API client. */
class ClaudeChatModel(
    override val name: String,
    private val apiKey: String,
    private val baseUrl: String = "https://api.anthropic.com/v1",
    private val httpClient: HttpClient = createOpenAIHttpClient(),
    private val capabilities: Set<Capability> = defaultCapabilities(name),
) : StreamingChatModel {
    override fun supports(capability: Capability) = capability in capabilities

    override suspend fun invoke(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext) = try {
        val response = httpClient.post("$baseUrl/messages") { send(prompt, config, null) }.body<ClaudeChatResponse>()
        val toolCalls = response.content.filter { it.type == "tool_use" }
            .map { ToolCall(it.id.orEmpty(), it.name.orEmpty(), it.input.toString()) }
        val text = response.content.mapNotNull { it.text }.joinToString("")
        val usage = response.usage?.let { Usage(it.inputTokens, it.outputTokens, it.inputTokens + it.outputTokens) }
        ModelOutput.ChatOutput(AssistantMessage(text, toolCalls), usage)
    } catch (e: Exception) {
        ModelOutput.ErrorOutput(e)
    }

    override fun stream(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext): Flow<ChatChunk> =
        httpClient.postEvents("$baseUrl/messages") { send(prompt, config, true) }
            .mapNotNull { providerJson.decodeFromString<ClaudeStreamEvent>(it).delta?.text }
            .map(::ChatChunk)

    private fun HttpRequestBuilder.send(prompt: ChatPromptValue, config: ModelConfig?, stream: Boolean?) {
        header("x-api-key", apiKey)
        header("anthropic-version", "2023-06-01")
        val system = prompt.messages.filterIsInstance<SystemMessage>().map { it.content }
        setBody(
            ClaudeChatRequest(
                model = name,
                messages = prompt.messages.filterNot { it is SystemMessage }.map { ClaudeMessage.from(it) },
                system = system.joinToString("\n").ifEmpty { null },
                maxTokens = config?.maxTokens ?: DEFAULT_MAX_TOKENS,
                temperature = config?.temperature?.toDouble(),
                stopSequences = config?.stop,
                tools = config?.tools?.map { ClaudeTool(it.name, it.description, it.parameters ?: JsonObject(emptyMap())) },
                toolChoice = config?.toolChoice?.let {
                    when (it) {
                        "auto", "none" -> ClaudeToolChoice(it)
                        "any", "required" -> ClaudeToolChoice("any")
                        else -> ClaudeToolChoice("tool", it)
                    }
                },
                stream = stream,
            ),
        )
    }

    companion object {
        /** Used when the config sets no maxTokens, since the API requires one. */
        const val DEFAULT_MAX_TOKENS = 1024

        fun defaultCapabilities(name: String): Set<Capability> = Capability.entries.toSet()
    }
}

/** A tool call goes back as a `tool_use` block, a tool result as a user's `tool_result` block. */
private fun ClaudeMessage.Companion.from(message: ChatMessage): ClaudeMessage = when (message) {
    is ToolMessage -> ClaudeMessage(
        "user",
        providerJson.encodeToJsonElement(
            listOf(ClaudeContentPart("tool_result", toolUseId = message.toolCallId, content = message.content)),
        ),
    )
    is AssistantMessage -> ClaudeMessage(
        "assistant",
        if (message.toolCalls.isEmpty()) {
            JsonPrimitive(message.content)
        } else {
            providerJson.encodeToJsonElement(
                listOfNotNull(message.content.ifEmpty { null }?.let { ClaudeContentPart("text", it) }) +
                    message.toolCalls.map {
                        ClaudeContentPart("tool_use", id = it.id, name = it.name, input = providerJson.parseToJsonElement(it.arguments).jsonObject)
                    },
            )
        },
    )
    else -> ClaudeMessage("user", JsonPrimitive(message.content))
}
