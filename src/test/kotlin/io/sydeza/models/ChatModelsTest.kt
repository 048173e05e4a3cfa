package io.sydeza.models

import LlmStandIn
import io.sydeza.core.context.ExecutionContext
import io.sydeza.core.environment.SydeZaEnvironment
import io.sydeza.core.tools.Tool
import io.sydeza.core.tools.ToolDefinition
import io.sydeza.core.tools.ToolRegistry
import io.sydeza.core.tools.asDefinition
import io.sydeza.models.anthropic.ClaudeChatModel
import io.sydeza.models.deepseek.DeepSeekChatModel
import io.sydeza.models.facade.chat
import io.sydeza.models.facade.router
import io.sydeza.models.facade.withModels
import io.sydeza.models.google.GeminiChatModel
import io.sydeza.models.huggingface.HuggingFaceChatModel
import io.sydeza.models.middleware.ChatModelInput
import io.sydeza.models.middleware.ChatModelMiddleware
import io.sydeza.models.middleware.ToolSelectionMiddleware
import io.sydeza.models.openai.OpenAIChatModel
import io.sydeza.models.openrouter.OpenRouterChatModel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ChatModelsTest {
    private val standIn = LlmStandIn()
    private val url = standIn.url
    private val echo = ToolDefinition("echo", "Repeats the text")

    @AfterTest
    fun stop() = standIn.close()

    /** Registers [models] (the first as default) with [block], as an application would, and returns the default. */
    private fun default(vararg models: ChatModel, block: io.sydeza.models.facade.ChatModelBuilder.() -> Unit = {}): ChatModel {
        val environment = SydeZaEnvironment.Builder().withModels {
            models.forEachIndexed { i, model -> chat(model) { if (i == 0) { isDefault = true; block() } } }
        }.build()
        return environment.getComponent(ModelRegistry::class)!!.chat()!!
    }

    private fun ask(model: ChatModel, text: String, config: ModelConfig? = null, context: ExecutionContext = ExecutionContext.empty) =
        runBlocking { model.invoke(ChatPromptValue(listOf(UserMessage(text))), config, context) }

    private fun answer(output: ModelOutput) = assertIs<ModelOutput.ChatOutput>(output).message

    private fun streamed(model: ChatModel, text: String) =
        runBlocking { model.stream(ChatPromptValue(listOf(UserMessage(text)))).toList() }.map { it.content }

    private fun claude(key: String = "k") = ClaudeChatModel("claude-x", key, baseUrl = url)
    private fun gemini() = GeminiChatModel("gemini-x", "k", baseUrl = url)

    @Test
    fun `every provider answers with text and usage`() {
        listOf(
            OpenAIChatModel("gpt-x", "k", baseUrl = url),
            DeepSeekChatModel("deepseek-x", "k", baseUrl = url),
            OpenRouterChatModel("router-x", "k", baseUrl = url),
            HuggingFaceChatModel("hf-x", "k", baseUrl = url),
            claude(),
            gemini(),
        ).forEach { model ->
            val output = assertIs<ModelOutput.ChatOutput>(ask(default(model), "hello there"))
            assertEquals("${model.name}: hello there", output.message.content)
            assertEquals(Usage(2, 3, 5), output.usage)
        }
    }

    @Test
    fun `streams join to the plain answer, Gemini's in one chunk`() {
        listOf(OpenAIChatModel("gpt-x", "k", baseUrl = url), claude()).forEach { model ->
            val chunks = streamed(default(model), "one two three")
            assertEquals(4, chunks.size)
            assertEquals("${model.name}: one two three", chunks.joinToString(""))
        }
        assertEquals(listOf("gemini-x: one two"), streamed(default(gemini()), "one two"))
    }

    @Test
    fun `a refused key gives an ErrorOutput, and a failed stream throws`() {
        assertIs<ModelOutput.ErrorOutput>(ask(OpenAIChatModel("gpt-x", "", baseUrl = url), "hi"))
        assertIs<ModelOutput.ErrorOutput>(ask(GeminiChatModel("gemini-x", "", baseUrl = url), "hi"))
        assertFailsWith<Exception> { streamed(claude(""), "hi") }
    }

    @Test
    fun `a tool call round trip goes through every provider family`() {
        val tools = ToolRegistry().apply { register(Shout) }
        val context = ExecutionContext(mapOf(ToolRegistry::class to tools))
        listOf(OpenAIChatModel("gpt-x", "k", baseUrl = url), claude(), gemini()).forEach { raw ->
            val model = default(raw)
            val prompt = listOf(SystemMessage("Be brief"), UserMessage("please shout hi"))
            val call = answer(runBlocking {
                model.invoke(ChatPromptValue(prompt), ModelConfig(tools = listOf(Shout.asDefinition()), toolChoice = "auto"), context)
            }).toolCalls.single()
            assertEquals("shout", call.name)
            val result = runBlocking { model.fetchAndExecuteTool(call.name, call.arguments, context) }
            val followUp = prompt + AssistantMessage("", listOf(call)) + ToolMessage(result, call.id)
            val final = answer(runBlocking { model.invoke(ChatPromptValue(followUp), null, context) })
            assertEquals("${raw.name}: tool said {\"TEXT\":\"PLEASE SHOUT HI\"}", final.content)
        }
        assertFailsWith<IllegalArgumentException> { runBlocking { default(gemini()).fetchAndExecuteTool("nope", "", context) } }
    }

    @Test
    fun `defaults reach the request, call values win, default tools stay`() {
        val model = default(OpenAIChatModel("gpt-x", "k", baseUrl = url)) {
            defaultConfig { maxTokens = 2; tools = listOf(echo) }
        }
        assertEquals("gpt-x: one", answer(ask(model, "one two three")).content)
        assertEquals("gpt-x: one two", answer(ask(model, "one two three", ModelConfig(maxTokens = 3))).content)
        assertEquals("echo", answer(ask(model, "echo me", ModelConfig(temperature = 0.1f))).toolCalls.single().name)
        assertEquals(listOf("gpt-x: "), streamed(model, "one two three").take(1))
    }

    @Test
    fun `middleware runs in order before the model, and tool selection fills only missing tools`() {
        val seen = mutableListOf<String>()
        fun mark(tag: String) = object : ChatModelMiddleware {
            override suspend fun intercept(
                input: ChatModelInput,
                context: ExecutionContext,
                next: suspend (ChatModelInput, ExecutionContext) -> ModelOutput,
            ): ModelOutput {
                seen += tag
                return next(input.copy(prompt = ChatPromptValue(listOf(UserMessage(input.prompt.messages.last().content + " $tag")))), context)
            }
        }
        val model = default(claude()) { middleware { +mark("a"); +mark("b") }; middleware { +ToolSelectionMiddleware() } }
        assertEquals("claude-x: x a b", answer(ask(model, "x")).content)
        assertEquals(listOf("a", "b"), seen)
        val context = ExecutionContext(mapOf(ToolRegistry::class to ToolRegistry().apply { register(Shout) }))
        assertEquals("shout", answer(ask(model, "shout it", context = context)).toolCalls.single().name)
        assertEquals("echo", answer(ask(model, "shout echo", ModelConfig(tools = listOf(echo)), context)).toolCalls.single().name)
    }

    @Test
    fun `a router sends each call to the first matching route, else the fallback`() {
        val registry = SydeZaEnvironment.Builder().withModels {
            chat(claude())
            chat(gemini())
            router("auto") {
                route("claude-x") { prompt -> "poem" in prompt.messages.last().content }
                fallback("gemini-x")
            }
        }.build().getComponent(ModelRegistry::class)!!
        val router = registry.chat("auto")!!
        assertEquals("claude-x: a poem", answer(ask(router, "a poem")).content)
        assertEquals("gemini-x: a sum", answer(ask(router, "a sum")).content)
        assertEquals(3, streamed(router, "a poem").size)
    }

    private object Shout : Tool {
        override val name = "shout"
        override val description = "Upper-cases its arguments"
        override val parameters = null
        override suspend fun execute(args: Any, context: ExecutionContext) = args.toString().uppercase()
    }
}
