/*
 * Serializable pair of a function name and its arguments, kept as one string.
 */
package io.sydeza.models.openai

import kotlinx.serialization.Serializable

@Serializable
data class OpenAIFunctionCall(val name: String, val arguments: String)
