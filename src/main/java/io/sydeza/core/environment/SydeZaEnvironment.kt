/*
 * Maps each KClass to one component. Builder.component replaces any earlier entry of the same
 * type, and build() copies the map, so later builder calls never reach a built environment.
 */
package io.sydeza.core.environment

import kotlin.reflect.KClass

/** An application's components, looked up by their type. */
class SydeZaEnvironment private constructor(private val components: Map<KClass<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getComponent(type: KClass<T>): T? = components[type] as T?

    class Builder {
        private val components = mutableMapOf<KClass<*>, Any>()

        fun <T : Any> component(type: KClass<T>, instance: T): Builder = apply { components[type] = instance }

        fun build(): SydeZaEnvironment = SydeZaEnvironment(components.toMap())
    }
}
