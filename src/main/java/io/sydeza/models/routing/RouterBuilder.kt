package io.sydeza.models.routing

import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.ChatModel
import io.sydeza.models.ChatPromptValue
import io.sydeza.models.ModelConfig
import io.sydeza.models.ModelRegistry

/** Builds a router over models of [registry]; each name is resolved when its route is added. */
class RouterBuilder(private val name: String, private val registry: ModelRegistry) {
    private val routes = mutableListOf<Pair<(ChatPromptValue) -> Boolean, ChatModel>>()
    private var fallback: ChatModel? = null

    fun route(model: String, condition: (ChatPromptValue) -> Boolean) {
        routes += condition to resolve(model)
    }

    fun fallback(model: String) {
        fallback = resolve(model)
    }

    private fun resolve(model: String): ChatModel =
        registry.chat(model) ?: throw IllegalArgumentException("No chat model registered as '$model'")

    fun build(): ChatModel = RouterChatModel(name, routes.toList(), fallback ?: error("Router '$name' has no fallback"))
}

/** Sends each call to the first route whose condition holds, else to [fallback]. */
class RouterChatModel(
    override val name: String,
    private val routes: List<Pair<(ChatPromptValue) -> Boolean, ChatModel>>,
    private val fallback: ChatModel,
) : ChatModel {
    private fun pick(prompt: ChatPromptValue) = routes.firstOrNull { it.first(prompt) }?.second ?: fallback

    override fun supports(capability: Capability) =
        fallback.supports(capability) || routes.any { it.second.supports(capability) }

    override suspend fun invoke(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext) =
        pick(prompt).invoke(prompt, config, context)

    override fun stream(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext) =
        pick(prompt).stream(prompt, config, context)
}
