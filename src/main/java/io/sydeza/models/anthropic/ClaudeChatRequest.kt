/*
 * Describes a chat request body as a serializable value, with three properties mapped to
 * snake_case keys by SerialName.
 */
package io.sydeza.models.anthropic

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * model, messages and maxTokens have no default and must always be given. Each optional field
 * defaults to null, and EncodeDefault NEVER leaves it out of the encoded output while it still
 * equals that default, so only the options a caller sets are written.
 */
@Serializable
data class ClaudeChatRequest(
    val model: String,
    val messages: List<ClaudeMessage>,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val system: String? = null,
    @SerialName("max_tokens")
    val maxTokens: Int,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val temperature: Double? = null,
    @SerialName("stop_sequences")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val stopSequences: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val tools: List<ClaudeTool>? = null,
    @SerialName("tool_choice")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val toolChoice: ClaudeToolChoice? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val stream: Boolean? = null,
)
