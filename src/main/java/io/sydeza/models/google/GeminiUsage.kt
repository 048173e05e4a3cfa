package io.sydeza.models.google

import kotlinx.serialization.Serializable

// Usage metadata
@Serializable
data class GeminiUsage(
    val promptTokenCount: Int,
    val candidatesTokenCount: Int,
    val totalTokenCount: Int
)
