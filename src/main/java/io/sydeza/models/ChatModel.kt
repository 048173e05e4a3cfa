package io.sydeza.models

import io.sydeza.core.context.ExecutionContext
import io.sydeza.core.facade.SydeZa
import io.sydeza.core.tools.toolRegistry
import io.sydeza.core.tools.tools
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A model that answers chat prompts. */
interface ChatModel : Model {
    suspend fun invoke(
        prompt: ChatPromptValue,
        config: ModelConfig? = null,
        context: ExecutionContext = ExecutionContext.empty,
    ): ModelOutput

    /** Streams the answer; by default as one chunk made from [invoke], whose error is thrown. */
    fun stream(
        prompt: ChatPromptValue,
        config: ModelConfig? = null,
        context: ExecutionContext = ExecutionContext.empty,
    ): Flow<ChatChunk> = flow {
        // An error is rethrown, so a failure ends the flow instead of arriving as a chunk.
        when (val output = invoke(prompt, config, context)) {
            is ModelOutput.ChatOutput -> emit(ChatChunk(output.message.content))
            is ModelOutput.ErrorOutput -> throw output.error
        }
    }

    fun readModelConfig(): ModelConfig? = null

    /** Runs the named tool from the context's registry, else from the shared instance's. */
    suspend fun fetchAndExecuteTool(
        toolName: String,
        toolArgs: Any,
        context: ExecutionContext = ExecutionContext.empty,
    ): String {
        // The context's registry wins. The shared one is read only when the context has none, and
        // that lookup throws if no registry is configured or SydeZa.instance is unset.
        val registry = context.toolRegistry ?: SydeZa.tools.registry()
        // An unknown name throws instead of returning a message to the model.
        val tool = registry.get(toolName) ?: throw IllegalArgumentException("Unknown tool: $toolName")
        return tool.execute(toolArgs, context)
    }
}
