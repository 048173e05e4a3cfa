/*
 * Wraps a chat model so every invoke and stream call runs with defaults filled in, field by field.
 * Values set on the call win, and missing ones come from the stored default. Name, capability
 * checks and tool execution go straight to the wrapped model.
 */
package io.sydeza.models.facade

import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.models.ChatChunk
import io.sydeza.models.ChatModel
import io.sydeza.models.ChatPromptValue
import io.sydeza.models.ModelConfig
import io.sydeza.models.ModelOutput
import kotlinx.coroutines.flow.Flow

/**
 * Wraps a [ChatModel] to apply [defaultConfig] when per-call config is absent or partial.
 */
internal class ConfiguredChatModel(
    private val delegate: ChatModel,
    private val defaultConfig: ModelConfig,
) : ChatModel {
    override val name: String get() = delegate.name

    override fun supports(capability: Capability): Boolean = delegate.supports(capability)

    override suspend fun invoke(
        prompt: ChatPromptValue,
        config: ModelConfig?,
        context: ExecutionContext,
    ): ModelOutput = delegate.invoke(prompt, mergeConfig(config), context)

    override fun stream(
        prompt: ChatPromptValue,
        config: ModelConfig?,
        context: ExecutionContext,
    ): Flow<ChatChunk> = delegate.stream(prompt, mergeConfig(config), context)

    /**
     * Reports only the stored default, not any config of the wrapped model.
     */
    override fun readModelConfig(): ModelConfig? = defaultConfig

    override suspend fun fetchAndExecuteTool(
        toolName: String,
        toolArgs: Any,
        context: ExecutionContext,
    ): String = delegate.fetchAndExecuteTool(toolName, toolArgs, context)

    /**
     * A null call config returns the default as is. Otherwise each field falls back on its own: a
     * call with temperature null and maxTokens 200, against a default of 0.7 and 500, gives 0.7
     * and 200.
     */
    private fun mergeConfig(callConfig: ModelConfig?): ModelConfig {
        if (callConfig == null) {
            return defaultConfig
        }
        // Other ModelConfig fields keep the call's values, since only these four take defaults.
        return callConfig.copy(
            temperature = callConfig.temperature ?: defaultConfig.temperature,
            maxTokens = callConfig.maxTokens ?: defaultConfig.maxTokens,
            stop = callConfig.stop ?: defaultConfig.stop,
            tools = callConfig.tools ?: defaultConfig.tools,
        )
    }
}
