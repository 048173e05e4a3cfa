package io.sydeza.core.environment

import kotlin.reflect.KClass

/** The components an application sets up once, looked up by their type. */
class SydeZaEnvironment private constructor(private val components: Map<KClass<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getComponent(type: KClass<T>): T? = components[type] as T?

    /** Collects components; a later one of the same type replaces the earlier. */
    class Builder {
        private val components = mutableMapOf<KClass<*>, Any>()

        fun <T : Any> component(type: KClass<T>, instance: T): Builder = apply { components[type] = instance }

        fun build(): SydeZaEnvironment = SydeZaEnvironment(components.toMap())
    }
}
