/*
 * Serializable shapes of Anthropic tools and replies; @SerialName maps the snake_case keys, and
 * defaults let absent fields decode.
 */
package io.sydeza.models.anthropic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * input_schema cannot be null, so callers substitute an empty object.
 */
@Serializable
data class ClaudeTool(
    val name: String,
    val description: String,
    @SerialName("input_schema") val inputSchema: JsonObject,
)

/** [type] is `auto`, `any` or `none`. */
@Serializable
data class ClaudeToolChoice(val type: String)

/**
 * A reply without content decodes to an empty list, which gives empty text.
 */
@Serializable
data class ClaudeChatResponse(
    val content: List<ClaudeContentPart> = emptyList(),
    val usage: ClaudeUsage? = null,
)

/** A `text`, `tool_use` or `tool_result` content block. */
@Serializable
data class ClaudeContentPart(
    val type: String,
    val text: String? = null,
    val id: String? = null,
    val name: String? = null,
    val input: JsonObject? = null,
    @SerialName("tool_use_id") val toolUseId: String? = null,
    val content: String? = null,
)

@Serializable
data class ClaudeDelta(val type: String? = null, val text: String? = null)

/**
 * Absent counts decode as 0, so a summed total can still be formed.
 */
@Serializable
data class ClaudeUsage(
    @SerialName("input_tokens") val inputTokens: Int = 0,
    @SerialName("output_tokens") val outputTokens: Int = 0,
)
