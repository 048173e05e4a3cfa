package io.sydeza.models.registry

import io.sydeza.core.capability.Capability
import io.sydeza.models.*

/** Models by name; the default is the one registered as such, else the first registered. */
class DefaultModelRegistry : ModelRegistry {
    private val chats = linkedMapOf<String, ChatModel>()
    private val embeddings = linkedMapOf<String, EmbeddingModel>()
    private var defaultChat: String? = null
    private var defaultEmbedding: String? = null

    fun registerChat(name: String, model: ChatModel, isDefault: Boolean = false) {
        // Reusing a name replaces the model but keeps its original place in the order that chat()
        // and chatFor fall back on.
        chats[name] = model
        // The last registration with isDefault set wins; one without it never clears the default.
        if (isDefault) defaultChat = name
    }

    fun registerEmbedding(name: String, model: EmbeddingModel, isDefault: Boolean = false) {
        embeddings[name] = model
        if (isDefault) defaultEmbedding = name
    }

    override fun chat(name: String): ChatModel? = chats[name]

    override fun chat(): ChatModel? = defaultChat?.let(chats::get) ?: chats.values.firstOrNull()

    /** The default chat model when it supports [capability], else the first registered that does. */
    override fun chatFor(capability: Capability): ChatModel? =
        chat()?.takeIf { it.supports(capability) } ?: chats.values.firstOrNull { it.supports(capability) }

    override fun embedding(name: String): EmbeddingModel? = embeddings[name]

    override fun embedding(): EmbeddingModel? =
        defaultEmbedding?.let(embeddings::get) ?: embeddings.values.firstOrNull()
}
