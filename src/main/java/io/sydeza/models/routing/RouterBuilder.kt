package io.sydeza.models.routing

import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.*

/** Builds a router over models of [registry]; each name is resolved when its route is added. */
class RouterBuilder(private val name: String, private val registry: ModelRegistry) {
    private val routes = mutableListOf<Pair<(ChatPromptValue) -> Boolean, ChatModel>>()
    private var fallback: ChatModel? = null

    fun route(model: String, condition: (ChatPromptValue) -> Boolean) {
        // Resolved now, so an unknown name fails here and a later re-registration of that name
        // doesn't reach this router.
        routes += condition to resolve(model)
    }

    fun fallback(model: String) {
        fallback = resolve(model)
    }

    private fun resolve(model: String): ChatModel =
        registry.chat(model) ?: throw IllegalArgumentException("No chat model registered as '$model'")

    /** A model named [name] that sends each call to the first route that holds, else to the fallback. */
    fun build(): ChatModel {
        // Copied so routes added after build leave this router unchanged.
        val routes = routes.toList()
        val fallback = fallback ?: error("Router '$name' has no fallback")
        val models = routes.map { it.second } + fallback
        fun pick(prompt: ChatPromptValue) = routes.firstOrNull { it.first(prompt) }?.second ?: fallback
        return object : ChatModel {
            override val name = this@RouterBuilder.name

            /**
             * True if any route or the fallback supports it; the model picked for a given prompt
             * may not.
             */
            override fun supports(capability: Capability) = models.any { it.supports(capability) }

            override suspend fun invoke(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext) =
                pick(prompt).invoke(prompt, config, context)

            override fun stream(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext) =
                pick(prompt).stream(prompt, config, context)
        }
    }
}
