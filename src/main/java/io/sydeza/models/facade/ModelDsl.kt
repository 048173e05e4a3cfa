/*
 * Collects chat and embedding models from a Kotlin builder block into one DefaultModelRegistry,
 * then adds that registry to the environment builder as its ModelRegistry component. The provider
 * helpers build a model, fill in default capabilities when none are given, and pass it to chat.
 * chat runs the caller's builder block and then registers the result. Every registration goes
 * through getOrCreateRegistry, which reads and lazily sets a file-private extension property.
 * withModels resets that property, runs the block and reads it back, so these functions only reach
 * the environment when called inside that block.
 */
package io.sydeza.models.facade

import io.sydeza.core.capability.Capability
import io.sydeza.core.configuration.ModelsConfiguration
import io.sydeza.core.environment.SydeZaEnvironment
import io.sydeza.models.ChatModel
import io.sydeza.models.EmbeddingModel
import io.sydeza.models.ModelRegistry
import io.sydeza.models.anthropic.ClaudeChatModel
import io.sydeza.models.deepseek.DeepSeekChatModel
import io.sydeza.models.google.GeminiChatModel
import io.sydeza.models.huggingface.HuggingFaceChatModel
import io.sydeza.models.openai.OpenAIChatModel
import io.sydeza.models.openrouter.OpenRouterChatModel
import io.sydeza.models.registry.DefaultModelRegistry
import io.sydeza.models.routing.RouterBuilder
import kotlin.properties.Delegates

// State for DSL configuration: we use a property on ModelsConfiguration to hold
// the in-progress registry during configuration
private var ModelsConfiguration.registry: ModelRegistry? by Delegates.observable(null) { _, _, _ -> }

private fun ModelsConfiguration.getOrCreateRegistry(): DefaultModelRegistry {
    val existing = registry
    // A stored value that is not a DefaultModelRegistry is replaced by a new one. The first
    // registration after withModels clears the property creates the registry, and later
    // registrations reuse it.
    return if (existing is DefaultModelRegistry) existing else DefaultModelRegistry().also { registry = it }
}

fun ModelsConfiguration.chat(
    name: String,
    model: ChatModel,
    block: ChatModelBuilder.() -> Unit = {},
) {
    val builder = ChatModelBuilder(name, model)
    builder.block()
    // The builder block runs before registration, so an isDefault = true set inside the block takes
    // effect.
    getOrCreateRegistry().registerChat(name, builder.build(), builder.isDefault)
}

fun ModelsConfiguration.chat(
    model: ChatModel,
    block: ChatModelBuilder.() -> Unit = {},
) {
    // The model's own name becomes the registry key, so two models with the same name passed this
    // way share one key.
    chat(model.name, model, block)
}

fun ModelsConfiguration.embedding(
    name: String,
    model: EmbeddingModel,
    isDefault: Boolean = false,
) {
    // isDefault is passed through unchanged; unlike chat, there is no builder block that could
    // change it.
    getOrCreateRegistry().registerEmbedding(name, model, isDefault)
}

fun ModelsConfiguration.embedding(model: EmbeddingModel, isDefault: Boolean = false) {
    embedding(model.name, model, isDefault)
}

fun ModelsConfiguration.openai(
    apiKey: String,
    name: String = "gpt-4o",
    capabilities: Set<Capability>? = null,
    block: ChatModelBuilder.() -> Unit = {},
) {
    // An explicit capability set wins. With null, the defaults are looked up by name, so
    // openai("k") uses the defaults for "gpt-4o".
    val caps = capabilities ?: OpenAIChatModel.defaultCapabilities(name)
    val model = OpenAIChatModel(name = name, apiKey = apiKey, capabilities = caps)
    chat(name, model, block)
}

fun ModelsConfiguration.gemini(
    apiKey: String,
    name: String = "gemini-2.5-flash-lite",
    capabilities: Set<Capability>? = null,
    block: ChatModelBuilder.() -> Unit = {},
) {
    val caps = capabilities ?: GeminiChatModel.defaultCapabilities(name)
    val model = GeminiChatModel(name = name, apiKey = apiKey, capabilities = caps)
    chat(name, model, block)
}

fun ModelsConfiguration.claude(
    apiKey: String,
    name: String = "claude-3-5-sonnet-20241022",
    capabilities: Set<Capability>? = null,
    block: ChatModelBuilder.() -> Unit = {},
) {
    val caps = capabilities ?: ClaudeChatModel.defaultCapabilities(name)
    val model = ClaudeChatModel(name = name, apiKey = apiKey, capabilities = caps)
    chat(name, model, block)
}

fun ModelsConfiguration.openrouter(
    apiKey: String,
    name: String,
    capabilities: Set<Capability>? = null,
    block: ChatModelBuilder.() -> Unit = {},
) {
    // OpenRouter models take their default capabilities from the OpenAI table, keyed by the name
    // given here.
    val caps = capabilities ?: OpenAIChatModel.defaultCapabilities(name)
    val model = OpenRouterChatModel(name = name, apiKey = apiKey, capabilities = caps)
    chat(name, model, block)
}

fun ModelsConfiguration.huggingface(
    apiKey: String,
    name: String,
    block: ChatModelBuilder.() -> Unit = {},
) {
    // This helper takes no capabilities argument; the model is built from only its name and key.
    val model = HuggingFaceChatModel(name = name, apiKey = apiKey)
    chat(name, model, block)
}

fun ModelsConfiguration.deepseek(
    apiKey: String,
    name: String = "deepseek-chat",
    block: ChatModelBuilder.() -> Unit = {},
) {
    val model = DeepSeekChatModel(name = name, apiKey = apiKey)
    chat(name, model, block)
}

fun ModelsConfiguration.router(
    name: String,
    block: RouterBuilder.() -> Unit,
) {
    val registry = getOrCreateRegistry()
    // The router builder gets the same registry that earlier chat calls in this block have filled.
    val builder = RouterBuilder(name, registry)
    builder.block()
    // Registration happens only after the block returns, so the router is not in the registry
    // while its own block runs.
    registry.registerChat(name, builder.build())
}

fun SydeZaEnvironment.Builder.withModels(
    block: ModelsConfiguration.() -> Unit,
): SydeZaEnvironment.Builder {
    val config = ModelsConfiguration()
    // The delegated extension property holds one value for the whole process, so it is cleared
    // first: a block that never calls chat, embedding or router leaves it null, and no registry
    // component is added to the builder.
    config.registry = null
    config.block()
    // The registry becomes a component only when it is non-null, meaning at least one registration
    // happened inside this block.
    config.registry?.let { component(ModelRegistry::class, it) }
    return this
}
