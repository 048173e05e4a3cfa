package io.sydeza.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tokens used by one call, in the OpenAI form, so that an OpenAI answer decodes into it. */
@Serializable
data class Usage(
    @SerialName("prompt_tokens") val promptTokens: Int,
    @SerialName("completion_tokens") val completionTokens: Int,
    @SerialName("total_tokens") val totalTokens: Int,
)
