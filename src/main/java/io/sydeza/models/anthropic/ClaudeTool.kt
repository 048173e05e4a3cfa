package io.sydeza.models.anthropic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ClaudeTool(
    val name: String,
    val description: String,
    @SerialName("input_schema") val inputSchema: JsonObject,
)

/** [type] is `auto`, `any`, `none`, or `tool` with the tool's [name]. */
@Serializable
data class ClaudeToolChoice(val type: String, val name: String? = null)

@Serializable
data class ClaudeChatResponse(
    val content: List<ClaudeContentPart> = emptyList(),
    @SerialName("stop_reason") val stopReason: String? = null,
    val usage: ClaudeUsage? = null,
)

/** A content block: `text`, `tool_use` (id, name, input) or `tool_result` (toolUseId, content). */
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

@Serializable
data class ClaudeUsage(
    @SerialName("input_tokens") val inputTokens: Int = 0,
    @SerialName("output_tokens") val outputTokens: Int = 0,
)
