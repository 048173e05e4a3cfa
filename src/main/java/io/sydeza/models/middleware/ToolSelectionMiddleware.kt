/*
 * Chooses which registered tools the chat model is offered when the caller has set none, then
 * hands the request on. The registry and selector come from the execution context first and the
 * global facade second; if no selector is found, AllToolSelector is used. The query is the latest
 * user message.
 */
package io.sydeza.models.middleware

import io.sydeza.core.context.ExecutionContext
import io.sydeza.core.facade.SydeZa
import io.sydeza.core.tools.AllToolSelector
import io.sydeza.core.tools.ToolSelector
import io.sydeza.core.tools.asDefinition
import io.sydeza.core.tools.tools
import io.sydeza.core.tools.toolRegistry
import io.sydeza.models.ModelConfig
import io.sydeza.models.ModelOutput
import io.sydeza.models.UserMessage

/**
 * 工具选择中间件
 */
class ToolSelectionMiddleware : ChatModelMiddleware {
    override suspend fun intercept(
        input: ChatModelInput,
        context: ExecutionContext,
        next: suspend (ChatModelInput, ExecutionContext) -> ModelOutput
    ): ModelOutput {
        // 1. 检查 config 中是否已指定 tools，已指定则不干预
        if (input.config?.tools != null) {
            // Any non-null list counts as specified, even an empty one.
            return next(input, context)
        }

        // 2. 获取 ToolRegistry（全局获取失败时视为没有）
        val toolRegistry = context.toolRegistry
            ?: try { SydeZa.tools.registry() } catch (e: Exception) { null }

        if (toolRegistry == null) {
            // Without a registry, there is nothing to select from.
            return next(input, context)
        }

        // 3. 获取 ToolSelector
        val selector = context.getComponent(ToolSelector::class)
            ?: try { SydeZa.tools.selector() } catch (e: Exception) { null }
            ?: AllToolSelector()

        // 4. 获取用户查询
        val lastUserMessage = input.prompt.messages.filterIsInstance<UserMessage>().lastOrNull()
        val query = lastUserMessage?.content

        if (query != null) {
            val selectedTools = selector.selectTools(query, toolRegistry, context)
            // An empty selection leaves tools unset rather than sending an empty list.
            if (selectedTools.isNotEmpty()) {
                val config = input.config ?: ModelConfig()
                // A missing config starts from ModelConfig defaults, and only its tools change.
                val modifiedConfig = config.copy(tools = selectedTools.map { it.asDefinition() })
                val modifiedInput = input.copy(config = modifiedConfig)
                return next(modifiedInput, context)
            }
        }

        return next(input, context)
    }
}
