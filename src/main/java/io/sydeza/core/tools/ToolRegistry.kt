package io.sydeza.core.tools

import io.sydeza.core.context.ExecutionContext
import io.sydeza.core.facade.SydeZa

/** Tools by name, in registration order. */
class ToolRegistry {
    private val tools = linkedMapOf<String, Tool>()

    fun register(tool: Tool) {
        // A repeated name replaces the tool but keeps the position where the name was first
        // registered.
        tools[tool.name] = tool
    }

    fun get(name: String): Tool? = tools[name]

    /**
     * A copy, in registration order.
     */
    fun all(): List<Tool> = tools.values.toList()
}

/** Picks the tools of [registry] that fit a query. */
interface ToolSelector {
    suspend fun selectTools(query: String, registry: ToolRegistry, context: ExecutionContext): List<Tool>
}

/** Selects every tool. */
class AllToolSelector : ToolSelector {
    /**
     * Ignores the query.
     */
    override suspend fun selectTools(query: String, registry: ToolRegistry, context: ExecutionContext) =
        registry.all()
}

/** The shared instance's tool components; each throws when none was set up. */
class SydeZaTools(private val sydeza: SydeZa) {
    fun registry(): ToolRegistry =
        sydeza.environment.getComponent(ToolRegistry::class) ?: error("No ToolRegistry configured")

    fun selector(): ToolSelector =
        sydeza.environment.getComponent(ToolSelector::class) ?: error("No ToolSelector configured")
}

/**
 * Builds a new SydeZaTools over the shared instance on every access.
 */
val SydeZa.Companion.tools: SydeZaTools
    get() = SydeZaTools(instance)

/**
 * Null when the context has no registry; fetchAndExecuteTool then falls back to the shared
 * instance.
 */
val ExecutionContext.toolRegistry: ToolRegistry?
    get() = getComponent(ToolRegistry::class)
