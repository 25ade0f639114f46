/*
 * Turns a reply into spoken MP3 audio through a remote speech endpoint. synthesize checks the
 * stored voice key, cleans the text with cleanSpokenText, and POSTs a JSON body that carries a
 * bundled reference clip and the saved speed. It saves the audio stream to the cache directory.
 * Every outcome comes back as a Result with a user-facing message instead of a thrown exception,
 * and error statuses are worded by friendlyError. The call blocks on network I/O, so Android
 * callers must keep it off the main thread.
 */
package io.github.valmerex.xiangliu

import android.content.Context
import android.util.Base64

import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

class SiliconFlowTtsClient(
    private val context: Context,
    private val endpoint: String = "https://api.siliconflow.cn/v1/audio/speech",
) {
    private val secureStore = SecureStore(context)
    private val voicePrefs = VoicePrefs(context)
    /**
     * The raw resource is read and base64-encoded once, on first use, and then reused by later
     * requests. NO_WRAP keeps line breaks out of the JSON string value.
     */
    private val referenceAudioDataUri: String by lazy {
        val audio = context.resources.openRawResource(R.raw.xiangliu_clean_reference_20s).use { it.readBytes() }
        "data:audio/mpeg;base64," + Base64.encodeToString(audio, Base64.NO_WRAP)
    }

    /**
     * When ok is true, file holds the saved audio; otherwise error holds the message to show.
     */
    data class Result(val ok: Boolean, val file: File? = null, val error: String = "")

    fun synthesize(rawText: String): Result {
        val apiKey = secureStore.getVoiceApiKey()
        /**
         * Both blank checks return before any connection is opened.
         */
        if (apiKey.isBlank()) return Result(false, error = "还没填写硅基流动语音 API Key。")
        val text = cleanSpokenText(rawText)
        if (text.isBlank()) return Result(false, error = "这段回复没有适合朗读的正文。")

        var connection: HttpURLConnection? = null
        return try {
            // The connect timeout is 20 s; the read timeout is 90 s because synthesis can be slow.
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 90_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $apiKey")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "audio/mpeg")
            }
            val body = JSONObject()
                .put("model", "FunAudioLLM/CosyVoice2-0.5B")
                .put("input", text)
                .put("voice", "")
                .put(
                    "references",
                    JSONArray().put(
                        JSONObject()
                            .put("audio", referenceAudioDataUri)
                            .put(
                                "text",
                                "你想不想知道\n涂山家的大少主是什么样子的\n十年前\n他可是让涂山璟在婚礼前突然失踪了\n如果我联系涂山家的大少主\n让他帮我弄药\n我替他杀人\n你猜猜那位青丘公子\n能活下去的机会有多大",
                            ),
                    )
                )
                .put("response_format", "mp3")
                .put("speed", voicePrefs.getSpeed())
                .put("gain", 0)
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // errorStream can be null; orEmpty turns that into an empty string, so
                // friendlyError falls back to its base text.
                val error = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                return Result(false, error = friendlyError(code, error))
            }
            // The millisecond timestamp gives each call its own file name in the cache directory.
            val output = File(context.cacheDir, "xiangliu_voice_${System.currentTimeMillis()}.mp3")
            connection.inputStream.use { input -> output.outputStream().use { input.copyTo(it) } }
            // A body under 1000 bytes counts as failure even with a 2xx status.
            if (!output.exists() || output.length() < 1_000) Result(false, error = "语音文件生成异常。") else Result(true, file = output)
        } catch (e: SocketTimeoutException) {
            Result(false, error = "语音合成超时。")
        } catch (error: Exception) {
            Result(false, error = "语音合成失败：${error.message ?: error.javaClass.simpleName}")
        } finally {
            // Runs on every path, including the early return on a non-2xx status.
            connection?.disconnect()
        }
    }

    /**
     * The input loses code fences, URLs, and text in full-width or ASCII parentheses and brackets.
     * Markdown symbols are dropped and whitespace runs become one space. For example, "好（笑）**呀**"
     * becomes "好呀".
     */
    private fun cleanSpokenText(input: String): String {
        val noMarkupAndDirections = input
            .replace(Regex("(?s)```.*?```"), "")
            .replace(Regex("https?://\\S+"), "")
            .replace(Regex("（[^）]*）"), "")
            .replace(Regex("\\([^)]*\\)"), "")
            .replace(Regex("【[^】]*】"), "")
            .replace(Regex("\\[[^]]*]"), "")
            .replace(Regex("[`*_#>~|]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        // 把儿化口语换成更适合朗读的说法
        val spoken = noMarkupAndDirections
            .replace("哪儿", "哪里")
            .replace("一会儿", "等下")
            .replace("玩意儿", "东西")
        // Longer text is cut to its first 220 characters.
        return if (spoken.length <= 220) spoken else spoken.take(220)
    }

    private fun friendlyError(code: Int, body: String): String {
        // A body that is not JSON leaves detail empty.
        val detail = try {
            val json = JSONObject(body)
            // error may be an object holding message or a plain string; otherwise the top-level
            // message is used.
            when (val error = json.opt("error")) {
                is JSONObject -> error.optString("message")
                is String -> error
                else -> json.optString("message")
            }
        } catch (e: Exception) {
            ""
        }
        val base = when (code) {
            401 -> "语音 Key 鉴权失败"
            403 -> "语音生成被拒绝，请确认硅基流动账号已完成实名认证"
            429 -> "语音额度不足或请求太频繁"
            in 500..599 -> "硅基流动语音服务暂时异常"
            else -> "语音接口错误 $code"
        }
        // Server detail is appended, capped at 160 characters.
        return if (detail.isBlank()) base else "$base：${detail.take(160)}"
    }
}
