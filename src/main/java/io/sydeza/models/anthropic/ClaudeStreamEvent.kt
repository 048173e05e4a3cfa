package io.sydeza.models.anthropic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One event of the Anthropic streaming protocol. Every field besides `type` is optional. */
@Serializable
data class ClaudeStreamEvent(
        val type: String,
        val message: ClaudeChatResponse? = null,
        val index: Int? = null,
        @SerialName("content_block") val contentBlock: ClaudeContentPart? = null,
        val delta: ClaudeDelta? = null,
        val usage: ClaudeUsage? = null
) {
    /**
     * Empty companion allows extensions on the type itself; fields absent for a given event type
     * decode as null rather than failing.
     */
    companion object {}
}
