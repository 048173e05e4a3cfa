/*
 * Reuses the OpenAI-compatible chat model as is, only supplying its own default model name, base
 * URL, HTTP client and capabilities.
 */
package io.sydeza.models.deepseek

import io.ktor.client.HttpClient
import io.sydeza.core.capability.Capability
import io.sydeza.models.openai.OpenAIChatModel
import io.sydeza.models.openai.createOpenAIHttpClient

/**
 * Capabilities default from the given name, and every argument is passed unchanged to
 * OpenAIChatModel.
 */
class DeepSeekChatModel(
    override val name: String = "deepseek-v4-flash",
    private val apiKey: String,
    private val baseUrl: String = "https://api.deepseek.com",
    private val httpClient: HttpClient = createOpenAIHttpClient(),
    private val capabilities: Set<Capability> = defaultCapabilities(name),
) : OpenAIChatModel(
        name = name,
        apiKey = apiKey,
        baseUrl = baseUrl,
        httpClient = httpClient,
        capabilities = capabilities,
    )
