package io.sydeza.models.huggingface

import io.ktor.client.HttpClient
import io.sydeza.core.capability.Capability
import io.sydeza.models.openai.OpenAIChatModel
import io.sydeza.models.openai.createOpenAIHttpClient

/** OpenAI-compatible client pointed at the Hugging Face router. */
class HuggingFaceChatModel(
    name: String,
    apiKey: String,
    baseUrl: String = "https://router.huggingface.co/v1",
    httpClient: HttpClient = createOpenAIHttpClient(),
    capabilities: Set<Capability> = defaultCapabilities(name),
) : OpenAIChatModel(name, apiKey, baseUrl, httpClient, capabilities)
