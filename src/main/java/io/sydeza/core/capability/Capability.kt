package io.sydeza.core.capability

/** What a model can do. */
enum class Capability {
    CHAT,
    /**
     * Gemini's default set leaves this out, because its stream is a single chunk.
     */
    STREAMING,
    TOOLS,
}
