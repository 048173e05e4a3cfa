/*
 * Talks to the Gemini generateContent endpoint, with one POST per call and the key in a header.
 * request() builds the body, toGemini() maps each turn onto a role and parts, and invoke() reads
 * the first candidate's parts back as text and tool calls. Failures come back as ErrorOutput.
 */
package io.sydeza.models.google

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.*
import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.*
import io.sydeza.models.openai.createOpenAIHttpClient
import io.sydeza.models.openai.providerJson
import kotlinx.serialization.json.*

/** Gemini generateContent client; streams with [ChatModel]'s one-chunk default. */
class GeminiChatModel(
    override val name: String,
    private val apiKey: String,
    private val baseUrl: String = "https://generativelanguage.googleapis.com/v1beta",
    private val httpClient: HttpClient = createOpenAIHttpClient(),
    private val capabilities: Set<Capability> = defaultCapabilities(name),
) : ChatModel {
    override fun supports(capability: Capability) = capability in capabilities

    override suspend fun invoke(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext) = try {
        // The model name is part of the URL path, not of the body.
        val response = httpClient.post("$baseUrl/models/$name:generateContent") {
            header("x-goog-api-key", apiKey)
            setBody(request(prompt, config))
        }.body<GeminiChatResponse>()
        // Only the first candidate counts. When there is none, the answer is empty text with no
        // tool calls, not an error.
        val parts = response.candidates.firstOrNull()?.content?.parts.orEmpty()
        // A functionCall carries no id, so its name fills both fields; toGemini() later sends
        // toolCallId back as the functionResponse name.
        val toolCalls = parts.mapNotNull { it.functionCall }.map { ToolCall(it.name, it.name, it.args.toString()) }
        val usage = response.usageMetadata?.let { Usage(it.promptTokenCount, it.candidatesTokenCount, it.totalTokenCount) }
        ModelOutput.ChatOutput(AssistantMessage(parts.mapNotNull { it.text }.joinToString(""), toolCalls), usage)
    } catch (e: Exception) {
        ModelOutput.ErrorOutput(e)
    }

    // System messages leave the turns and go to systemInstruction, which is omitted when there are
    // none; generationConfig is sent only when a config is given.
    private fun request(prompt: ChatPromptValue, config: ModelConfig?) = GeminiChatRequest(
        contents = prompt.messages.filterNot { it is SystemMessage }.map { it.toGemini() },
        systemInstruction = prompt.messages.filterIsInstance<SystemMessage>().map { GeminiPart(it.content) }
            .ifEmpty { null }?.let { GeminiContent(parts = it) },
        tools = config?.tools?.let { tools ->
            listOf(GeminiTool(tools.map { GeminiFunctionDeclaration(it.name, it.description, it.parameters) }))
        },
        toolConfig = config?.toolChoice?.let {
            // toolChoice "required" becomes mode ANY, and every other value is upper-cased, so
            // "auto" is sent as AUTO.
            buildJsonObject { putJsonObject("functionCallingConfig") { put("mode", if (it == "required") "ANY" else it.uppercase()) } }
        },
        generationConfig = config?.let { GeminiGenerationConfig(it.temperature, it.maxTokens, it.stop) },
    )

    /** A tool call goes back as a functionCall part, its result as a functionResponse part. */
    private fun ChatMessage.toGemini(): GeminiContent {
        // A tool result is wrapped as {"result": content}, because response is typed as a JSON
        // object.
        val parts = when (this) {
            is ToolMessage -> listOf(GeminiPart(functionResponse = GeminiFunctionResponse(toolCallId, buildJsonObject { put("result", content) })))
            is AssistantMessage -> listOfNotNull(content.ifEmpty { null }?.let { GeminiPart(it) }) +
                toolCalls.map { GeminiPart(functionCall = GeminiFunctionCall(it.name, providerJson.parseToJsonElement(it.arguments).jsonObject)) }
            else -> listOf(GeminiPart(content))
        }
        // Tool results go back as user turns; only assistant turns take the role "model".
        return GeminiContent(if (this is AssistantMessage) "model" else "user", parts)
    }

    companion object {
        /** Every capability but streaming, which is one chunk here. */
        fun defaultCapabilities(name: String): Set<Capability> = setOf(Capability.CHAT, Capability.TOOLS)
    }
}
