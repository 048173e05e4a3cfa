/*
 * A serializable data class that pairs a Role with text content.
 */
package io.sydeza.models

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val role: Role,
    val content: String,
)
