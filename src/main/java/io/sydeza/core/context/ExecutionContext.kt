package io.sydeza.core.context

import kotlin.reflect.KClass

/** Components handed to one call, looked up by their type. */
class ExecutionContext(private val components: Map<KClass<*>, Any> = emptyMap()) {
    /**
     * The cast holds only while each key maps to an instance of that class.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getComponent(type: KClass<T>): T? = components[type] as T?

    companion object {
        val empty = ExecutionContext()
    }
}
