package io.sydeza.models

import io.sydeza.core.capability.Capability
import io.sydeza.core.context.ExecutionContext
import io.sydeza.core.environment.SydeZaEnvironment
import io.sydeza.core.facade.SydeZa
import io.sydeza.models.facade.chat
import io.sydeza.models.facade.claude
import io.sydeza.models.facade.deepseek
import io.sydeza.models.facade.embedding
import io.sydeza.models.facade.gemini
import io.sydeza.models.facade.huggingface
import io.sydeza.models.facade.models
import io.sydeza.models.facade.openai
import io.sydeza.models.facade.openrouter
import io.sydeza.models.facade.router
import io.sydeza.models.facade.withModels
import io.sydeza.models.openai.OpenAIChatModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ModelDslTest {
    private object Vectors : EmbeddingModel {
        override val name = "vectors"
        override fun supports(capability: Capability) = false
        override suspend fun embed(text: String, context: ExecutionContext) = floatArrayOf(text.length.toFloat())
        override suspend fun embed(texts: List<String>, context: ExecutionContext) = texts.map { embed(it, context) }
    }

    private fun registry(block: io.sydeza.core.configuration.ModelsConfiguration.() -> Unit) =
        SydeZaEnvironment.Builder().withModels(block).build().getComponent(ModelRegistry::class)

    @Test
    fun `withModels registers every kind into one registry, with the default and capability lookups`() {
        val registry = registry {
            deepseek("k", "deepseek-reasoner") { isDefault = true }
            openai("k")
            claude("k")
            gemini("k")
            openrouter("k", "meta/llama")
            huggingface("k", "hf/model")
            chat(OpenAIChatModel("custom", "k"))
            embedding(Vectors, isDefault = true)
            router("auto") { fallback("gpt-4o") }
        }!!
        listOf("deepseek-reasoner", "gpt-4o", "claude-3-5-sonnet-20241022", "gemini-2.5-flash-lite", "meta/llama",
            "hf/model", "custom", "auto").forEach { assertEquals(it, registry.chat(it)?.name) }
        assertEquals("deepseek-reasoner", registry.chat()?.name)
        assertEquals("deepseek-reasoner", registry.chatFor(Capability.STREAMING)?.name)
        assertEquals("gpt-4o", registry.chatFor(Capability.TOOLS)?.name)
        assertSame(Vectors, registry.embedding("vectors"))
        assertSame(Vectors, registry.embedding())
    }

    @Test
    fun `each withModels block gets its own registry, and an empty block none`() {
        val first = registry { openai("k", "a") }!!
        val second = registry { openai("k", "b") }!!
        assertNotSame(first, second)
        assertNull(second.chat("a"))
        assertEquals("b", second.chat()?.name)
        assertNull(registry { })
    }

    @Test
    fun `lookups on an empty registry give null, and a router needs registered models`() {
        val empty = registry { embedding(Vectors) }!!
        assertNull(empty.chat())
        assertNull(empty.chat("gpt-4o"))
        assertNull(empty.chatFor(Capability.CHAT))
        val error = assertFailsWith<IllegalArgumentException> { registry { router("r") { fallback("missing") } } }
        assertTrue("missing" in error.message!!)
        assertFailsWith<IllegalStateException> { registry { openai("k"); router("r") { route("gpt-4o") { true } } } }
    }

    @Test
    fun `SydeZa models answers from the instance registry`() {
        SydeZa.instance = SydeZa(SydeZaEnvironment.Builder().withModels { claude("k") { isDefault = true } }.build())
        assertEquals("claude-3-5-sonnet-20241022", SydeZa.models.chat()?.name)
        SydeZa.instance = SydeZa(SydeZaEnvironment.Builder().build())
        assertFailsWith<IllegalStateException> { SydeZa.models }
    }
}
