package io.sydeza.models

/**
 * Extended interface for chat models that support streaming responses.
 */
interface StreamingChatModel : ChatModel {
}
