/*
 * Serializable request and response bodies for generateContent. The property names already match
 * the JSON keys, so no @SerialName is used.
 */
package io.sydeza.models.google

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GeminiChatRequest(
    val contents: List<GeminiContent>,
    val systemInstruction: GeminiContent? = null,
    val tools: List<GeminiTool>? = null,
    val toolConfig: JsonObject? = null,
    val generationConfig: GeminiGenerationConfig? = null,
)

/** [role] is `user` or `model`. */
@Serializable
data class GeminiContent(val role: String? = null, val parts: List<GeminiPart>)

/** One of text, a function call or a function response. */
@Serializable
data class GeminiPart(
    val text: String? = null,
    val functionCall: GeminiFunctionCall? = null,
    val functionResponse: GeminiFunctionResponse? = null,
)

/**
 * name carries the tool call's id, which for this provider is the function name.
 */
@Serializable
data class GeminiFunctionResponse(val name: String, val response: JsonObject)

@Serializable
data class GeminiGenerationConfig(
    val temperature: Float? = null,
    val maxOutputTokens: Int? = null,
    val stopSequences: List<String>? = null,
)

/**
 * A candidate without content is read as having no parts.
 */
@Serializable
data class GeminiCandidate(val content: GeminiContent? = null)

/**
 * Missing candidates decode as an empty list.
 */
@Serializable
data class GeminiChatResponse(
    val candidates: List<GeminiCandidate> = emptyList(),
    val usageMetadata: GeminiUsage? = null,
)
