/*
 * Drives SiliconFlowTtsClient against a SpeechServiceStub. It checks the cleaned text, speed and
 * reference audio the client posts, the MP3 file it writes to the cache folder, and its error
 * messages. JUnit builds a new instance for each test, so each test gets its own server on its own
 * port, stopped in stop().
 */
package io.github.valmerex.xiangliu

import android.content.Context
import android.util.Base64
import io.github.valmerex.xiangliu.stubs.SpeechServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SiliconFlowTtsClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stub = SpeechServiceStub(apiKey = "test-key")
    private val client = SiliconFlowTtsClient(context, stub.url)

    @After fun stop() = stub.close()

    @Test fun speaksAReply() {
        SecureStore(context).setVoiceApiKey("test-key")

        val result = client.synthesize("**今晚**的月亮很圆（轻声）[看向窗外] 你看 https://example.com/moon 在哪儿呢")

        assertTrue(result.error, result.ok)
        val file = result.file!!
        assertEquals(context.cacheDir, file.parentFile)
        val bytes = file.readBytes()
        // An MP3 frame begins with 0xFF and a second byte whose top three bits are set, so the
        // file holds audio rather than a JSON error.
        assertTrue(bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0)
        val sent = stub.lastRequest!!
        // Cleaning removes the ** marks, the full-width parenthetical, the bracketed aside and the
        // URL. It collapses each gap to a single space and turns 哪儿 into 哪里.
        assertEquals("今晚的月亮很圆 你看 在哪里呢", sent.getString("input"))
        assertEquals(1.0, sent.getDouble("speed"), 0.0)
        // The whole reference clip is sent as a base64 data URL without line breaks.
        val reference = context.resources.openRawResource(R.raw.xiangliu_clean_reference_20s).use { it.readBytes() }
        assertEquals(
            "data:audio/mpeg;base64," + Base64.encodeToString(reference, Base64.NO_WRAP),
            sent.getJSONArray("references").getJSONObject(0).getString("audio")
        )
    }

    @Test fun refusesWithoutAKeyOrReadableText() {
        assertEquals("还没填写硅基流动语音 API Key。", client.synthesize("你好").error)
        SecureStore(context).setVoiceApiKey("test-key")
        // A code fence plus a parenthetical leaves nothing to read once both are stripped.
        assertEquals("这段回复没有适合朗读的正文。", client.synthesize("```kotlin\nprintln()\n```（沉默）").error)
        // The stub records only requests it spoke, so null shows neither refusal produced speech.
        assertNull(stub.lastRequest)
    }

    @Test fun showsTheDetailOfARejectedKey() {
        SecureStore(context).setVoiceApiKey("wrong-key")

        val result = client.synthesize("你好")

        assertFalse(result.ok)
        // The client's own prefix is followed by the stub's 401 message.
        assertEquals("语音 Key 鉴权失败：Invalid token", result.error)
    }

    @Test fun cutsLongRepliesTo220Characters() {
        SecureStore(context).setVoiceApiKey("test-key")

        assertTrue(client.synthesize("好".repeat(300)).ok)
        // 300 characters are cut to the first 220 before sending.
        assertEquals("好".repeat(220), stub.lastRequest!!.getString("input"))
    }
}
