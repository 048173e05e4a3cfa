/*
 * Looks up chat and embedding models by name, without a name, or by capability; every lookup
 * result is nullable.
 */
package io.sydeza.models

import io.sydeza.core.capability.Capability

/**
 * Registry for managing model instances.
 */
interface ModelRegistry {
    fun chat(name: String): ChatModel?
    fun chat(): ChatModel?
    fun chatFor(capability: Capability): ChatModel?
    fun embedding(name: String): EmbeddingModel?
    fun embedding(): EmbeddingModel?
}
