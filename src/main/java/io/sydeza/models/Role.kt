/*
 * Serializable set of four message roles, encoded by constant name under kotlinx.serialization
 * defaults.
 */
package io.sydeza.models

import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    System, User, Assistant, Tool
}
