/*
 * Serializable function description whose parameters object is optional.
 */
package io.sydeza.models.openai

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When parameters equals its null default, EncodeDefault NEVER omits the key from encoded JSON.
 */
@Serializable
data class OpenAIFunction(
    val name: String,
    val description: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val parameters: JsonObject? = null
)
