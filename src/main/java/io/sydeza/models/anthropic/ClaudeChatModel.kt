/*
 * Talks to the Anthropic Messages endpoint. send() builds the request for both invoke() and
 * stream(); invoke() decodes a whole reply into an AssistantMessage with usage, and stream() turns
 * server-sent events into text chunks. invoke() returns failures as ErrorOutput, while stream()
 * throws them to the collector.
 */
package io.sydeza.models.anthropic

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.*
import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.*
import io.sydeza.models.openai.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.*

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
        // Passing stream = null leaves the flag out of the JSON body.
        val response = httpClient.post("$baseUrl/messages") { send(prompt, config, null) }.body<ClaudeChatResponse>()
        // Each tool_use input object becomes JSON text here, and from() parses it back when the
        // call is replayed.
        val toolCalls = response.content.filter { it.type == "tool_use" }
            .map { ToolCall(it.id.orEmpty(), it.name.orEmpty(), it.input.toString()) }
        val text = response.content.mapNotNull { it.text }.joinToString("")
        // The total is summed here, so 2 input and 3 output tokens give Usage(2, 3, 5).
        val usage = response.usage?.let { Usage(it.inputTokens, it.outputTokens, it.inputTokens + it.outputTokens) }
        ModelOutput.ChatOutput(AssistantMessage(text, toolCalls), usage)
    } catch (e: Exception) {
        // Any exception, including an error status, becomes ErrorOutput instead of propagating.
        ModelOutput.ErrorOutput(e)
    }

    // An event whose delta has no text yields no chunk.
    override fun stream(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext): Flow<ChatChunk> =
        httpClient.postEvents("$baseUrl/messages") { send(prompt, config, true) }
            .mapNotNull { providerJson.decodeFromString<ClaudeStreamEvent>(it).delta?.text }
            .map(::ChatChunk)

    private fun HttpRequestBuilder.send(prompt: ChatPromptValue, config: ModelConfig?, stream: Boolean?) {
        header("x-api-key", apiKey)
        header("anthropic-version", "2023-06-01")
        // All system messages are joined with newlines into the system field, which is null when
        // there are none.
        val system = prompt.messages.filterIsInstance<SystemMessage>().map { it.content }
        // A tool without parameters gets an empty schema object, and toolChoice "required" is sent
        // as "any"; other values are sent unchanged.
        setBody(
            ClaudeChatRequest(
                model = name,
                messages = prompt.messages.filterNot { it is SystemMessage }.map { ClaudeMessage.from(it) },
                system = system.joinToString("\n").ifEmpty { null },
                maxTokens = config?.maxTokens ?: 1024, // required by the API
                temperature = config?.temperature?.toDouble(),
                stopSequences = config?.stop,
                tools = config?.tools?.map { ClaudeTool(it.name, it.description, it.parameters ?: JsonObject(emptyMap())) },
                toolChoice = config?.toolChoice?.let { ClaudeToolChoice(if (it == "required") "any" else it) },
                stream = stream,
            ),
        )
    }

    companion object {
        fun defaultCapabilities(name: String): Set<Capability> = Capability.entries.toSet()
    }
}

/** A tool call goes back as a `tool_use` block, a tool result as a user's `tool_result` block. */
private fun ClaudeMessage.Companion.from(message: ChatMessage): ClaudeMessage {
    // A plain user turn yields no blocks, and an empty assistant text yields no text block.
    val parts = when (message) {
        is ToolMessage -> listOf(ClaudeContentPart("tool_result", toolUseId = message.toolCallId, content = message.content))
        is AssistantMessage -> listOfNotNull(message.content.ifEmpty { null }?.let { ClaudeContentPart("text", it) }) +
            message.toolCalls.map {
                // Arguments that do not parse as a JSON object make this throw while the request
                // is built.
                ClaudeContentPart("tool_use", id = it.id, name = it.name, input = providerJson.parseToJsonElement(it.arguments).jsonObject)
            }
        else -> emptyList()
    }
    // Content stays a plain string unless some block is not text, such as a tool_result; in that
    // case it becomes the whole block array.
    val content = if (parts.any { it.type != "text" }) providerJson.encodeToJsonElement(parts) else JsonPrimitive(message.content)
    return ClaudeMessage(if (message is AssistantMessage) "assistant" else "user", content)
}
