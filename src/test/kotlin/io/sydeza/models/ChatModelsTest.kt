/*
 * Runs every provider against LlmStandIn, whose answers the assertions expect as "<model name>:
 * <text>" with usage 2, 3, 5. The helpers build a fresh registry per withModels block, register a
 * model as the default with optional builder settings, and invoke or stream it with a context
 * whose ToolRegistry holds Shout.
 */
package io.sydeza.models

import LlmStandIn
import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.core.environment.SydeZaEnvironment
import io.sydeza.core.facade.SydeZa
import io.sydeza.core.tools.*
import io.sydeza.models.anthropic.ClaudeChatModel
import io.sydeza.models.deepseek.DeepSeekChatModel
import io.sydeza.models.facade.*
import io.sydeza.models.google.GeminiChatModel
import io.sydeza.models.huggingface.HuggingFaceChatModel
import io.sydeza.models.middleware.*
import io.sydeza.models.openai.OpenAIChatModel
import io.sydeza.models.openrouter.OpenRouterChatModel
import kotlin.test.*
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class ChatModelsTest {
    /**
     * One server per test instance, closed by stop() after each test.
     */
    private val standIn = LlmStandIn()
    private val gpt = OpenAIChatModel("gpt-x", "k", standIn.url)
    private val claude = ClaudeChatModel("claude-x", "k", standIn.url)
    private val gemini = GeminiChatModel("gemini-x", "k", standIn.url)
    /**
     * Shout is reached through this context, so fetchAndExecuteTool finds it without the shared
     * instance's registry.
     */
    private val context = ExecutionContext(mapOf(ToolRegistry::class to ToolRegistry().apply { register(Shout) }))
    /**
     * Same tool shape under another name, to tell tools given in a call from selected ones.
     */
    private val echo = Shout.asDefinition().copy(name = "echo")

    @AfterTest
    fun stop() = standIn.close()

    /**
     * Returns null when the block registers nothing, as the second test asserts.
     */
    private fun registry(block: io.sydeza.core.configuration.ModelsConfiguration.() -> Unit) =
        SydeZaEnvironment.Builder().withModels(block).build().getComponent(ModelRegistry::class)

    /**
     * Reads the model back through the default lookup, so defaultConfig and middleware settings
     * take effect.
     */
    private fun registered(model: ChatModel, block: ChatModelBuilder.() -> Unit = {}) =
        registry { chat(model) { isDefault = true; block() } }!!.chat()!!

    private fun ask(model: ChatModel, text: String, config: ModelConfig? = null, prompt: List<ChatMessage> = listOf(UserMessage(text))) =
        assertIs<ModelOutput.ChatOutput>(runBlocking { model.invoke(ChatPromptValue(prompt), config, context) }).message

    private fun stream(model: ChatModel, text: String) =
        runBlocking { model.stream(ChatPromptValue(listOf(UserMessage(text)))).toList().map { it.content } }

    @Test
    fun `withModels registers every kind, read through SydeZa models`() {
        val vectors = object : EmbeddingModel {
            override val name = "vectors"
            override fun supports(capability: Capability) = false
            override suspend fun embed(text: String, context: ExecutionContext) = FloatArray(1)
            override suspend fun embed(texts: List<String>, context: ExecutionContext) = listOf(FloatArray(1))
        }
        val environment = SydeZaEnvironment.Builder().withModels {
            deepseek("k", "deepseek-reasoner") { isDefault = true }
            openai("k")
            claude("k", "claude")
            gemini("k", "gemini")
            openrouter("k", "meta/llama")
            huggingface("k", "hf/model")
            chat(gpt)
            embedding(vectors)
            router("auto") { fallback("gpt-x") }
        }.build()
        SydeZa.instance = SydeZa(environment)
        val models = SydeZa.models
        listOf("gpt-4o", "claude", "gemini", "meta/llama", "hf/model", "auto")
            .forEach { assertEquals(it, models.chat(it)?.name) }
        assertEquals("deepseek-reasoner", models.chat()?.name)
        // deepseek-reasoner is the default but lacks TOOLS, so the lookup falls to the first
        // registered model that has it, which is gpt-4o from openai("k").
        assertEquals("gpt-4o", models.chatFor(Capability.TOOLS)?.name)
        assertSame(vectors, models.embedding("vectors") ?: models.embedding())
    }

    @Test
    fun `each block gets its own registry, and empty lookups fail plainly`() {
        // Naming the model "b" leaves no "gpt-4o" here, and nothing carries over from other
        // blocks.
        assertNull(registry { openai("k", "b") }!!.chat("gpt-4o"))
        assertNull(registry { })
        SydeZa.instance = SydeZa(SydeZaEnvironment.Builder().build())
        // Reading models with no ModelRegistry component throws IllegalStateException.
        assertFailsWith<IllegalStateException> { SydeZa.models }
        val empty = io.sydeza.models.registry.DefaultModelRegistry()
        assertNull(empty.chat() ?: empty.chatFor(Capability.CHAT) ?: empty.embedding())
        assertFailsWith<IllegalArgumentException> { registry { router("r") { fallback("missing") } } }
    }

    @Test
    fun `every provider answers with text and usage`() {
        val url = standIn.url
        listOf(gpt, DeepSeekChatModel("ds", "k", url), OpenRouterChatModel("or", "k", url), HuggingFaceChatModel("hf", "k", url), claude, gemini)
            .forEach {
                val output = runBlocking { registered(it).invoke(ChatPromptValue(listOf(UserMessage("hello there")))) }
                // Every provider, whatever its usage format, must yield the same Usage(2, 3, 5).
                assertEquals(ModelOutput.ChatOutput(AssistantMessage("${it.name}: hello there"), Usage(2, 3, 5)), output)
            }
    }

    @Test
    fun `streams join to the plain answer, and a refused key fails`() {
        // OpenAI and Claude arrive as three chunks: the name prefix, then one chunk per word.
        listOf(gpt, claude).forEach { assertEquals(listOf("${it.name}: ", "one ", "two"), stream(registered(it), "one two")) }
        assertEquals(listOf("gemini-x: one two"), stream(registered(gemini), "one two"))
        // An empty key is refused: invoke() returns ErrorOutput, while stream() throws.
        val refused = ClaudeChatModel("claude-x", "", standIn.url)
        assertIs<ModelOutput.ErrorOutput>(runBlocking { refused.invoke(ChatPromptValue(listOf(UserMessage("hi")))) })
        assertFails { stream(refused, "hi") }
    }

    @Test
    fun `a tool call goes round through each provider family`() {
        listOf(gpt, claude, gemini).forEach { raw ->
            val model = registered(raw)
            val prompt = listOf(SystemMessage("Be brief"), UserMessage("please shout hi"))
            // The configured tools and toolChoice must bring back exactly one call.
            val call = ask(model, "", ModelConfig(tools = listOf(Shout.asDefinition()), toolChoice = "auto"), prompt).toolCalls.single()
            // Runs Shout from the context registry, so the result is the upper-cased argument
            // text.
            val result = runBlocking { model.fetchAndExecuteTool(call.name, call.arguments, context) }
            // Replays the call and its result, which exercises each provider's encoding of tool
            // turns.
            val final = ask(model, "", null, prompt + AssistantMessage("", listOf(call)) + ToolMessage(result, call.id))
            assertEquals("${raw.name}: tool said {\"TEXT\":\"PLEASE SHOUT HI\"}", final.content)
        }
        assertFailsWith<IllegalArgumentException> { runBlocking { gemini.fetchAndExecuteTool("nope", "", context) } }
    }

    @Test
    fun `defaults reach the request, call values win, default tools stay`() {
        val model = registered(gpt) { defaultConfig { maxTokens = 2; tools = listOf(echo) } }
        assertEquals("gpt-x: one", ask(model, "one two three").content)
        // Call values win: maxTokens 4 with stop " three" gives two words, where the default of 2
        // gave one.
        assertEquals("gpt-x: one two", ask(model, "one two three", ModelConfig(maxTokens = 4, stop = listOf(" three"))).content)
        // A call config that names no tools still gets the default echo tool.
        assertEquals("echo", ask(model, "echo me", ModelConfig(temperature = 0.1f)).toolCalls.single().name)
        // Streaming also takes the default maxTokens and stops after one word.
        assertEquals(listOf("gpt-x: ", "one"), stream(model, "one two"))
    }

    @Test
    fun `middleware runs in order, and tool selection fills only missing tools`() {
        fun tag(tag: String) = object : ChatModelMiddleware {
            override suspend fun intercept(
                input: ChatModelInput,
                context: ExecutionContext,
                next: suspend (ChatModelInput, ExecutionContext) -> ModelOutput,
            ) = next(input.copy(prompt = ChatPromptValue(listOf(UserMessage(input.prompt.messages[0].content + tag)))), context)
        }
        // Both middleware blocks apply, and tag a runs before b, giving "x a b".
        val model = registered(claude) { middleware { +tag(" a"); +tag(" b") }; middleware { +ToolSelectionMiddleware() } }
        assertEquals("claude-x: x a b", ask(model, "x").content)
        // With no tools given, the selection middleware supplies shout.
        assertEquals("shout", ask(model, "shout").toolCalls.single().name)
        // Tools given in the call are kept, so echo is called instead.
        assertEquals("echo", ask(model, "shout echo", ModelConfig(tools = listOf(echo))).toolCalls.single().name)
    }

    @Test
    fun `a router picks the first matching route, else the fallback`() {
        val router = registry {
            chat(claude)
            chat(gemini)
            // The condition reads the first message, so "a poem" goes to claude-x and anything
            // else goes to gemini-x.
            router("auto") { route("claude-x") { "poem" in it.messages[0].content }; fallback("gemini-x") }
        }!!.chat("auto")!!
        assertEquals("claude-x: a poem", ask(router, "a poem").content)
        assertEquals("gemini-x: a sum", ask(router, "a sum").content)
        // Streaming follows the same pick, so Claude's stream gives three chunks.
        assertEquals(3, stream(router, "a poem").size)
    }

    private object Shout : Tool {
        override val name = "shout"
        override val description = "Upper-cases its arguments"
        override val parameters = null
        /**
         * Upper-cases the argument text as it is, so {"text":"please shout hi"} becomes
         * {"TEXT":"PLEASE SHOUT HI"}.
         */
        override suspend fun execute(args: Any, context: ExecutionContext) = args.toString().uppercase()
    }
}
