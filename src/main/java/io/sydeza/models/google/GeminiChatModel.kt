package io.sydeza.models.google

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.AssistantMessage
import io.sydeza.models.ChatMessage
import io.sydeza.models.ChatModel
import io.sydeza.models.ChatPromptValue
import io.sydeza.models.ModelConfig
import io.sydeza.models.ModelOutput
import io.sydeza.models.SystemMessage
import io.sydeza.models.ToolCall
import io.sydeza.models.ToolMessage
import io.sydeza.models.Usage
import io.sydeza.models.openai.createOpenAIHttpClient
import io.sydeza.models.openai.providerJson
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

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
        val response = httpClient.post("$baseUrl/models/$name:generateContent") {
            header("x-goog-api-key", apiKey)
            setBody(request(prompt, config))
        }.body<GeminiChatResponse>()
        val parts = response.candidates.firstOrNull()?.content?.parts.orEmpty()
        val toolCalls = parts.mapNotNull { part ->
            part.functionCall?.let { ToolCall(it.name, it.name, it.args.toString()) }
        }
        val usage = response.usageMetadata?.let { Usage(it.promptTokenCount, it.candidatesTokenCount, it.totalTokenCount) }
        ModelOutput.ChatOutput(AssistantMessage(parts.mapNotNull { it.text }.joinToString(""), toolCalls), usage)
    } catch (e: Exception) {
        ModelOutput.ErrorOutput(e)
    }

    private fun request(prompt: ChatPromptValue, config: ModelConfig?) = GeminiChatRequest(
        contents = prompt.messages.filterNot { it is SystemMessage }.map { it.toGemini() },
        systemInstruction = prompt.messages.filterIsInstance<SystemMessage>()
            .map { GeminiPart(text = it.content) }.ifEmpty { null }?.let { GeminiContent(parts = it) },
        tools = config?.tools?.let { tools ->
            listOf(GeminiTool(tools.map { GeminiFunctionDeclaration(it.name, it.description, it.parameters) }))
        },
        // auto and none keep their mode; required, or a tool's name, forces a call (of that tool).
        toolConfig = config?.toolChoice?.let { choice ->
            buildJsonObject {
                putJsonObject("functionCallingConfig") {
                    put("mode", if (choice == "auto" || choice == "none") choice.uppercase() else "ANY")
                    if (choice != "auto" && choice != "none" && choice != "required") {
                        putJsonArray("allowedFunctionNames") { add(choice) }
                    }
                }
            }
        },
        generationConfig = config?.let { GeminiGenerationConfig(it.temperature, it.maxTokens, it.stop) },
    )

    /** A tool call goes back as a functionCall part, its result as a functionResponse part. */
    private fun ChatMessage.toGemini(): GeminiContent = when (this) {
        is ToolMessage -> GeminiContent(
            "user",
            listOf(GeminiPart(functionResponse = GeminiFunctionResponse(toolCallId, buildJsonObject { put("result", content) }))),
        )
        is AssistantMessage -> GeminiContent(
            "model",
            listOfNotNull(content.ifEmpty { null }?.let { GeminiPart(text = it) }) +
                toolCalls.map {
                    GeminiPart(functionCall = GeminiFunctionCall(it.name, providerJson.parseToJsonElement(it.arguments).jsonObject))
                },
        )
        else -> GeminiContent("user", listOf(GeminiPart(text = content)))
    }

    companion object {
        /** Every capability but streaming, which is one chunk here. */
        fun defaultCapabilities(name: String): Set<Capability> = setOf(Capability.CHAT, Capability.TOOLS)
    }
}
