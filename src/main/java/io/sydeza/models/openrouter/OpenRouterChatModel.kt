package io.sydeza.models.openrouter

import io.ktor.client.HttpClient
import io.sydeza.core.capability.Capability
import io.sydeza.models.openai.OpenAIChatModel
import io.sydeza.models.openai.createOpenAIHttpClient

/** OpenAI-compatible client pointed at the OpenRouter endpoint. */
class OpenRouterChatModel(
    name: String,
    apiKey: String,
    baseUrl: String = "https://openrouter.ai/api/v1",
    httpClient: HttpClient = createOpenAIHttpClient(),
    capabilities: Set<Capability> = defaultCapabilities(name),
) : OpenAIChatModel(name, apiKey, baseUrl, httpClient, capabilities)
