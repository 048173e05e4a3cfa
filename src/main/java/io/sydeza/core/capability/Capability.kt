package io.sydeza.core.capability

/** What a model can do, checked with [io.sydeza.models.Model.supports]. */
enum class Capability {
    CHAT,
    STREAMING,
    TOOLS,
}
