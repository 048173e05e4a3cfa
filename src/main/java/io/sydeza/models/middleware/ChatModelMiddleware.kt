package io.sydeza.models.middleware

import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.ChatPromptValue
import io.sydeza.models.ModelConfig
import io.sydeza.models.ModelOutput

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
