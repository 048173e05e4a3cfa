/*
 * Gathers optional settings as mutable properties and turns them into a ModelConfig.
 */
package io.sydeza.models.facade

import io.sydeza.core.tools.ToolDefinition
import io.sydeza.models.ModelConfig

/**
 * Builder for [ChatModelBuilder.defaultConfig] DSL blocks.
 */
public class ModelConfigBuilder {
    /**
     * A property left null leaves that field unset in the default, so calls get no fallback for
     * it.
     */
    public var temperature: Float? = null
    public var maxTokens: Int? = null
    public var stop: List<String>? = null
    public var tools: List<ToolDefinition>? = null

    public fun build(): ModelConfig =
        ModelConfig(
            temperature = temperature,
            maxTokens = maxTokens,
            stop = stop,
            tools = tools,
        )
}
