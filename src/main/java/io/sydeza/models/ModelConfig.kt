package io.sydeza.models

import io.sydeza.core.tools.ToolDefinition
import kotlinx.serialization.Serializable

/**
 * Configuration for model invocations.
 * @param temperature Controls randomness. Lower is more deterministic.
 * @param maxTokens Maximum number of tokens to generate.
 * @param stop List of stop sequences.
 * @param tools List of tools available to the model.
 * @param toolChoice Strategy for tool selection.
 */
@Serializable
data class ModelConfig(
    val temperature: Float? = null,
    val maxTokens: Int? = null,
    val stop: List<String>? = null,
    val tools: List<ToolDefinition>? = null,
    val toolChoice: String? = null
)
