/*
 * Carries one chat reply message, with optional finish reason and usage.
 */
package io.sydeza.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input lacking finishReason or usage.
 */
@Serializable
data class ChatResponse(
    val message: Message,
    val finishReason: String? = null,
    val usage: Usage? = null,
)
