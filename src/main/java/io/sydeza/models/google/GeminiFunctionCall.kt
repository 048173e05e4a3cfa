/*
 * Serializable record of one function call: its name plus arguments as a JSON object.
 */
package io.sydeza.models.google

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GeminiFunctionCall(
    val name: String,
    val args: JsonObject
)
