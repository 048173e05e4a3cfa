package io.sydeza.models

/** One message of a chat prompt. */
sealed interface ChatMessage {
    /**
     * An assistant message may have empty content when it only calls tools; Claude and Gemini then
     * send no text part.
     */
    val content: String
}

/**
 * Claude and Gemini move these out of the message list into a separate system field.
 */
data class SystemMessage(override val content: String) : ChatMessage

data class UserMessage(override val content: String) : ChatMessage

/** A model's answer; [toolCalls] are the tools it asks to run. */
data class AssistantMessage(
    override val content: String,
    val toolCalls: List<ToolCall> = emptyList(),
) : ChatMessage

/** The result of the tool call [toolCallId], sent back to the model. */
data class ToolMessage(override val content: String, val toolCallId: String) : ChatMessage

/** A model's request to run tool [name]; [arguments] is JSON text. */
data class ToolCall(val id: String, val name: String, val arguments: String)

/** The messages sent to a chat model in one call. */
data class ChatPromptValue(val messages: List<ChatMessage>)

/** One piece of a streamed answer. */
data class ChatChunk(val content: String)
