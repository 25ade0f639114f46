/*
 * Stand-in for the outside text-to-speech HTTP service that SiliconFlowTtsClient calls; used by the tests and the
 * README's example, never by the app. It runs in-process on 127.0.0.1 on a free port and serves only
 * POST /v1/audio/speech: it checks the Bearer key and the JSON body, then speaks the input for real with espeak-ng
 * (Mandarin voice cmn, its rate scaled by "speed") and encodes it to MP3 with lame. The reference voice is not
 * cloned: no package here clones a voice.
 */
package io.github.valmerex.xiangliu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

class SpeechServiceStub(private val apiKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The body of the last request that was spoken. */
    @Volatile var lastRequest: JSONObject? = null
        private set

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/audio/speech"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/v1/audio/speech") {
            return error(exchange, 404, "Not found")
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return error(exchange, 401, "Invalid token")
        }
        val body = try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return error(exchange, 400, "Body is not JSON")
        }
        val input = body.optString("input")
        if (body.optString("model").isBlank() || input.isBlank()) return error(exchange, 400, "model and input are required")
        val mp3 = try {
            speak(input, body.optDouble("speed", 1.0))
        } catch (e: Exception) {
            return error(exchange, 500, "Speech failed: ${e.message}")
        }
        lastRequest = body
        exchange.responseHeaders.set("Content-Type", "audio/mpeg")
        exchange.sendResponseHeaders(200, mp3.size.toLong())
        exchange.responseBody.write(mp3)
    }

    private fun speak(text: String, speed: Double): ByteArray {
        val wav = File.createTempFile("speech", ".wav")
        val mp3 = File.createTempFile("speech", ".mp3")
        try {
            run(text, "espeak-ng", "-v", "cmn", "-s", (175 * speed).toInt().toString(), "--stdin", "-w", wav.path)
            run("", "lame", "--quiet", wav.path, mp3.path)
            return mp3.readBytes()
        } finally {
            wav.delete()
            mp3.delete()
        }
    }

    private fun run(stdin: String, vararg command: String) {
        val process = ProcessBuilder(*command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        process.outputStream.use { it.write(stdin.toByteArray(Charsets.UTF_8)) }
        val code = process.waitFor()
        check(code == 0) { "${command.first()} exited with $code" }
    }

    private fun error(exchange: HttpExchange, code: Int, message: String) {
        val bytes = JSONObject().put("message", message).toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
