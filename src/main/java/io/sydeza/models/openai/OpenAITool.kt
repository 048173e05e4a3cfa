package io.sydeza.models.openai

import io.sydeza.models.Usage
import kotlinx.serialization.Serializable

/**
 * type is sent even at its default, because providerJson encodes defaults.
 */
@Serializable
data class OpenAITool(val type: String = "function", val function: OpenAIFunction)

/**
 * Built when an assistant's tool calls are sent back, carrying the id the model gave.
 */
@Serializable
data class OpenAIToolCall(val id: String, val type: String = "function", val function: OpenAIFunctionCall)

/** A chat completion, or one chunk of a streamed one, whose choices carry a delta. */
@Serializable
data class OpenAIChatResponse(val choices: List<OpenAIChoice>, val usage: Usage? = null)

@Serializable
data class OpenAIChoice(val message: OpenAIMessage? = null, val delta: OpenAIDelta? = null)

/**
 * Role-only and final chunks have no content and are dropped by stream.
 */
@Serializable
data class OpenAIDelta(val content: String? = null)
