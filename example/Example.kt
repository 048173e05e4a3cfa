// Asks each provider through SydeZa.models, against the stand-in server of stubs/.

import io.sydeza.core.environment.SydeZaEnvironment
import io.sydeza.core.facade.SydeZa
import io.sydeza.models.*
import io.sydeza.models.anthropic.ClaudeChatModel
import io.sydeza.models.facade.*
import io.sydeza.models.google.GeminiChatModel
import io.sydeza.models.openai.OpenAIChatModel
import kotlinx.coroutines.runBlocking

/**
 * Opens LlmStandIn for the whole run, and `use` closes it when main returns.
 */
fun main() = LlmStandIn().use { server ->
    SydeZa.instance = SydeZa(
        SydeZaEnvironment.Builder().withModels {
            chat(OpenAIChatModel("gpt-4o", "key", server.url)) { isDefault = true }
            chat(ClaudeChatModel("claude-sonnet", "key", server.url))
            chat(GeminiChatModel("gemini-flash", "key", server.url))
            // The router resolves each model name as its route is added, so the chat models it
            // names are registered before it.
            router("auto") {
                // The prompt contains "poem", so "auto" answers through claude-sonnet instead of
                // the fallback.
                route("claude-sonnet") { "poem" in it.messages.last().content }
                fallback("gpt-4o")
            }
        }.build(),
    )
    val prompt = ChatPromptValue(listOf(UserMessage("Write a short poem about the sea")))
    runBlocking {
        for (name in listOf("gpt-4o", "claude-sonnet", "gemini-flash", "auto")) {
            // `!!` is needed because a name lookup yields null when nothing is registered under
            // that name.
            val output = SydeZa.models.chat(name)!!.invoke(prompt)
            // An ErrorOutput has no message, so it prints as itself.
            println("$name: " + ((output as? ModelOutput.ChatOutput)?.message?.content ?: output))
        }
        print("streamed: ")
        // With no name, chat() gives the model registered with isDefault, which is gpt-4o here.
        SydeZa.models.chat()!!.stream(prompt).collect { print(it.content) }
        println()
    }
}
