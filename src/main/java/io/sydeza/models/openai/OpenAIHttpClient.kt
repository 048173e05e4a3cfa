package io.sydeza.models.openai

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.preparePost
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

/** The JSON form of every provider: defaults are sent, nulls and unknown keys left out. */
internal val providerJson = Json {
    // Defaults such as the "function" type on tools are sent.
    encodeDefaults = true
    // Null fields are left out of the body instead of being sent as null.
    explicitNulls = false
    ignoreUnknownKeys = true
}

/** The client every provider uses; a 4xx or 5xx answer throws. */
fun createOpenAIHttpClient(): HttpClient =
    HttpClient(CIO) {
        // A 4xx or 5xx response throws. invoke catches it, but stream lets it out of the flow.
        expectSuccess = true
        install(ContentNegotiation) { json(providerJson) }
        defaultRequest { contentType(ContentType.Application.Json) }
    }

/** Posts to [url] and emits the payload of each server-sent `data:` line as it arrives. */
internal fun HttpClient.postEvents(url: String, block: HttpRequestBuilder.() -> Unit): Flow<String> = flow {
    // The response stays open only inside execute, so each line is emitted while the body is still
    // arriving.
    preparePost(url, block).execute { response ->
        val channel = response.bodyAsChannel()
        while (true) {
            // Null marks the end of the channel and ends the flow.
            val line = channel.readLine() ?: break
            // Blank, comment and event lines are skipped, and "data: {...}" yields "{...}".
            if (line.startsWith("data:")) emit(line.removePrefix("data:").trim())
        }
    }
}
