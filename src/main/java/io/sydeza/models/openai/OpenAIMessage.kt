/*
 * Models one chat message for serialization; each optional field is left out of the encoded output
 * while it stays null, and both tool fields are written under snake_case keys.
 */
package io.sydeza.models.openai

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class OpenAIMessage(
    val role: String,
    // String, array for vision, or null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val content: JsonElement? = null,
    @SerialName("tool_calls")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val toolCalls: List<OpenAIToolCall>? = null,
    @SerialName("tool_call_id")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val toolCallId: String? = null
)
