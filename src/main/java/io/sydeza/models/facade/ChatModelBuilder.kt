package io.sydeza.models.facade

import io.sydeza.models.ChatModel
import io.sydeza.models.ModelConfig
import io.sydeza.models.middleware.ChatModelMiddleware
import io.sydeza.models.middleware.MiddlewareChatModel

/**
 * Builder for chat model registration.
 */
public class ChatModelBuilder(
    public val name: String,
    public val model: ChatModel,
) {
    /** Whether this model is the default chat model. */
    public var isDefault: Boolean = false

    private val middlewares = mutableListOf<ChatModelMiddleware>()
    private var defaultConfig: ModelConfig? = null

    /** Sets default model configuration (temperature, maxTokens, etc.). */
    public fun defaultConfig(block: ModelConfigBuilder.() -> Unit) {
        val builder = ModelConfigBuilder().apply(block)
        // Each call replaces the previous default config entirely rather than merging with it.
        defaultConfig = builder.build()
    }

    /** Adds middleware to the model pipeline. */
    public fun middleware(block: MiddlewareBuilder.() -> Unit) {
        val builder = MiddlewareBuilder().apply(block)
        // Repeated calls append, so middleware runs in registration order across blocks.
        middlewares.addAll(builder.middlewares)
    }

    /**
     * Default config wraps the model first, so middleware sees calls before defaults are filled
     * in. With no middleware, the configured or raw model is returned unwrapped.
     */
    public fun build(): ChatModel {
        val base =
            defaultConfig?.let { ConfiguredChatModel(model, it) }
                ?: model
        return if (middlewares.isNotEmpty()) {
            MiddlewareChatModel(base, middlewares)
        } else {
            base
        }
    }
}
