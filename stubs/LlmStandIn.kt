// A stand-in for the OpenAI, Anthropic and Gemini chat endpoints, since no model can run here: an
// in-process HTTP server on 127.0.0.1 that reads each request into one form, computes one answer
// from it and writes it in that API's JSON, or as server-sent events where the request streams.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.*

/** The stand-in server; [url] is its base address, to pass as a model's `baseUrl`. */
class LlmStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val api = if (path.endsWith("/chat/completions")) "openai" else if (path.endsWith("/messages")) "anthropic" else "gemini"
        val key = listOf("Authorization", "x-api-key", "x-goog-api-key")
            .firstNotNullOfOrNull { exchange.requestHeaders.getFirst(it) }?.removePrefix("Bearer")?.trim()
        // Any non-blank key is accepted here, whereas the real services answer 401 to keys they
        // don't recognise.
        if (key.isNullOrBlank()) return send(exchange, 401, """{"error":{"message":"missing API key"}}""")
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val options = body["generationConfig"] ?: body
        val model = body.text("model") ?: path.substringAfter("/models/").substringBefore(":")
        // Each message as (role, text); a tool result, in any API's form, has the role "tool".
        val messages = (body.list("messages") + body.list("contents")).map { m ->
            val parts = m.list("content") + m.list("parts")
            val result = parts.firstOrNull { it.text("type") == "tool_result" || it["functionResponse"] != null }
            when {
                result != null -> "tool" to (result.text("content") ?: result["functionResponse"]?.get("response")?.text("result"))
                else -> m.text("role") to (m.text("content") ?: parts.mapNotNull { it.text("text") }.joinToString(" "))
            }
        }
        val tools = body.list("tools").flatMap { t ->
            listOfNotNull(t.text("name"), t["function"]?.text("name")) + t.list("functionDeclarations").mapNotNull { it.text("name") }
        }
        val maxTokens = (options.text("max_tokens") ?: options.text("maxOutputTokens"))?.toInt()
        val stop = (options.list("stop") + options.list("stop_sequences") + options.list("stopSequences")).map { (it as JsonPrimitive).content }
        val stream = body.text("stream") == "true"

        val (role, last) = messages.last()
        val tool = tools.firstOrNull { role == "user" && it in last.orEmpty() }
        val args = """{"text":${JsonPrimitive(last)}}"""
        var text = if (tool != null) "" else if (role == "tool") "$model: tool said $last" else "$model: $last"
        var finish = if (tool != null) "tool_calls" else "stop"
        stop.mapNotNull { text.indexOf(it).takeIf { at -> at >= 0 } }.minOrNull()?.let { text = text.take(it) }
        // Tokens are counted as space-separated words, so limits and usage figures differ from the
        // real tokenizers' counts.
        if (maxTokens != null && words(text) > maxTokens) {
            text = text.split(" ").filter { it.isNotEmpty() }.take(maxTokens).joinToString(" ")
            finish = "length"
        }
        val inWords = messages.sumOf { words(it.second.orEmpty()) }
        val outWords = words(text)
        val pieces = text.split(Regex("(?<= )")).filter { it.isNotEmpty() }.map { JsonPrimitive(it) }
        val out = when (api) {
            "openai" -> {
                val call = ""","tool_calls":[{"id":"call_$tool","type":"function","function":{"name":"$tool","arguments":${JsonPrimitive(args)}}}]"""
                if (stream) {
                    // Streamed OpenAI chunks carry only content deltas, with no final
                    // finish_reason chunk and no tool calls, both of which the real API sends.
                    pieces.joinToString("") { "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":$it}}]}\n\n" } + "data: [DONE]\n\n"
                } else {
                    """{"choices":[{"index":0,"message":{"role":"assistant","content":${JsonPrimitive(text)}""" +
                        (if (tool != null) call else "") + """},"finish_reason":"$finish"}],""" +
                        """"usage":{"prompt_tokens":$inWords,"completion_tokens":$outWords,"total_tokens":${inWords + outWords}}}"""
                }
            }
            "anthropic" -> {
                // A reply cut at a stop sequence reports end_turn here, whereas the real API
                // reports stop_sequence.
                val reason = mapOf("tool_calls" to "tool_use", "length" to "max_tokens", "stop" to "end_turn")[finish]
                val usage = """"usage":{"input_tokens":$inWords,"output_tokens":$outWords}"""
                if (stream) {
                    // This stream lacks the message_start, content_block_start and message_delta
                    // events that the real API sends, so the stop reason and usage never arrive.
                    pieces.joinToString("") {
                        "event: content_block_delta\ndata: {\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"text_delta\",\"text\":$it}}\n\n"
                    } + "event: message_stop\ndata: {\"type\":\"message_stop\"}\n\n"
                } else {
                    val content = if (tool != null) """{"type":"tool_use","id":"toolu_$tool","name":"$tool","input":$args}"""
                    else """{"type":"text","text":${JsonPrimitive(text)}}"""
                    """{"type":"message","role":"assistant","content":[$content],"stop_reason":"$reason",$usage}"""
                }
            }
            else -> {
                val part = if (tool != null) """{"functionCall":{"name":"$tool","args":$args}}""" else """{"text":${JsonPrimitive(text)}}"""
                """{"candidates":[{"content":{"role":"model","parts":[$part]},"finishReason":"${if (finish == "length") "MAX_TOKENS" else "STOP"}"}],""" +
                    """"usageMetadata":{"promptTokenCount":$inWords,"candidatesTokenCount":$outWords,"totalTokenCount":${inWords + outWords}}}"""
            }
        }
        exchange.responseHeaders.add("Content-Type", if (stream) "text/event-stream" else "application/json")
        send(exchange, 200, out)
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun words(text: String) = text.split(" ").count { it.isNotEmpty() }

    private operator fun JsonElement.get(key: String) = (this as? JsonObject)?.get(key)

    private fun JsonElement.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonElement.list(key: String) = (this[key] as? JsonArray).orEmpty()
}
