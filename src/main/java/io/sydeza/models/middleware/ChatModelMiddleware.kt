package io.sydeza.models.middleware

import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.*

/** What a middleware sees of one call. */
data class ChatModelInput(val prompt: ChatPromptValue, val config: ModelConfig?)

/** Sees each call before the model; [next] hands the call on down the pipeline. */
interface ChatModelMiddleware {
    suspend fun intercept(
        input: ChatModelInput,
        context: ExecutionContext,
        next: suspend (ChatModelInput, ExecutionContext) -> ModelOutput,
    ): ModelOutput
}

/** Passes each [invoke] through [middlewares] in order, then to [delegate]; all else goes to it. */
class MiddlewareChatModel(
    private val delegate: ChatModel,
    private val middlewares: List<ChatModelMiddleware>,
) : ChatModel by delegate {
    /**
     * Only invoke passes through the middlewares. stream and every other member go straight to
     * delegate.
     */
    override suspend fun invoke(prompt: ChatPromptValue, config: ModelConfig?, context: ExecutionContext): ModelOutput {
        val last: suspend (ChatModelInput, ExecutionContext) -> ModelOutput =
            { input, ctx -> delegate.invoke(input.prompt, input.config, ctx) }
        // foldRight makes the first middleware the outermost. For [a, b], a runs, then b, then
        // delegate. A middleware that never calls next skips the rest of the chain and the model.
        val pipeline = middlewares.foldRight(last) { middleware, next ->
            { input, ctx -> middleware.intercept(input, ctx, next) }
        }
        // The delegate gets whatever input the last middleware passed on.
        return pipeline(ChatModelInput(prompt, config), context)
    }
}
