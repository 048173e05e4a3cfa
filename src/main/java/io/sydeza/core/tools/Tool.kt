package io.sydeza.core.tools

import io.sydeza.core.context.ExecutionContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** What a model is told of a tool; [parameters] is a JSON schema. */
@Serializable
data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject? = null,
)

/** A function a model may ask to call; [execute] gets the call's arguments. */
interface Tool {
    val name: String
    val description: String
    /**
     * Null means no schema: OpenAI leaves the key out, and Claude sends an empty object.
     */
    val parameters: JsonObject?

    suspend fun execute(args: Any, context: ExecutionContext): String
}

/**
 * Leaves out execute, so only name, description and schema reach a model.
 */
fun Tool.asDefinition(): ToolDefinition = ToolDefinition(name, description, parameters)
