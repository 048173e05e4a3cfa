package io.sydeza.models

/** The messages sent to a chat model in one call. */
data class ChatPromptValue(val messages: List<ChatMessage>)

/** One piece of a streamed answer. */
data class ChatChunk(val content: String)
