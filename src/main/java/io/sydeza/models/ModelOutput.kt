package io.sydeza.models

/**
 * Output from a model invocation.
 */
sealed class ModelOutput {
    /**
     * Standard successful chat completion output.
     */
    data class ChatOutput(
        val message: AssistantMessage,
        val usage: Usage? = null
    ) : ModelOutput()

    /**
     * Error output from model invocation.
     */
    data class ErrorOutput(val error: Throwable) : ModelOutput()
}
