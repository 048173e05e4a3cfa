/*
 * Collects middleware in the order it is added with unary plus.
 */
package io.sydeza.models.facade

import io.sydeza.models.middleware.ChatModelMiddleware

/**
 * Builder DSL for [ChatModelMiddleware] pipelines.
 */
public class MiddlewareBuilder {
    internal val middlewares = mutableListOf<ChatModelMiddleware>()

    public operator fun ChatModelMiddleware.unaryPlus() {
        // Duplicates are kept, and ChatModelBuilder copies the list after the block runs.
        middlewares.add(this)
    }
}
