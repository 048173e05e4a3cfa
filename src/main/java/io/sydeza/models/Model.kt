/*
 * Base contract: a model has a name and answers whether it supports a Capability.
 */
package io.sydeza.models

import io.sydeza.core.capability.Capability

interface Model {
    val name: String

    fun supports(capability: Capability): Boolean
}
