/*
 * Serializable declaration of a callable function; parameters may be omitted and then default to
 * null.
 */
package io.sydeza.models.google

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GeminiFunctionDeclaration(
    val name: String,
    val description: String,
    val parameters: JsonObject? = null
)
