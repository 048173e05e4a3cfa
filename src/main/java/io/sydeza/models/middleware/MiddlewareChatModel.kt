package io.sydeza.models.middleware

import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.ChatModel
import io.sydeza.models.ChatPromptValue
import io.sydeza.models.ModelConfig
import io.sydeza.models.ModelOutput

/** Passes each [invoke] through [middlewares] in list order, then to [delegate]; all else goes to it. */
class MiddlewareChatModel(
    private val delegate: ChatModel,
    private val middlewares: List<ChatModelMiddleware>,
) : ChatModel by delegate {
    override suspend fun invoke(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext): ModelOutput {
        val last: suspend (ChatModelInput, ExecutionContext) -> ModelOutput =
            { input, ctx -> delegate.invoke(input.prompt, input.config, ctx) }
        val pipeline = middlewares.foldRight(last) { middleware, next ->
            { input, ctx -> middleware.intercept(input, ctx, next) }
        }
        return pipeline(ChatModelInput(prompt, config), context)
    }
}
