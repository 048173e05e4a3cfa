package io.sydeza.models.anthropic

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Serialized with kotlinx.serialization; role is a free-form string, so unknown roles decode
 * without error.
 */
@Serializable
data class ClaudeMessage(
        val role: String,

        /** Kept as raw JSON, so any content shape passes through unchanged. */
        val content: JsonElement
) {
    /**
     * Empty companion exists so extension functions can be attached as ClaudeMessage.X.
     */
    companion object {}
}
