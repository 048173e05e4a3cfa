/*
 * Holds a chat completion request body for kotlinx.serialization, mapping maxTokens and toolChoice
 * to snake_case JSON keys.
 */
package io.sydeza.models.openai

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields marked EncodeDefault NEVER are dropped from the JSON while null; stream has no
 * marker, so whether false is written depends on encoder settings.
 */
@Serializable
data class OpenAIChatRequest(
    val model: String,
    val messages: List<OpenAIMessage>,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val temperature: Double? = null,
    @SerialName("max_tokens") @EncodeDefault(EncodeDefault.Mode.NEVER)
    val maxTokens: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val stop: List<String>? = null,
    val stream: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val tools: List<OpenAITool>? = null,
    @SerialName("tool_choice") @EncodeDefault(EncodeDefault.Mode.NEVER)
    val toolChoice: String? = null
)
