/*
 * Reads and writes the voice API key in the private "xiangliu_secure" preferences; a key never
 * saved reads as an empty string.
 */
package io.github.valmerex.xiangliu

import android.content.Context

/** Keys the user fills in, kept in plain private prefs. */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("xiangliu_secure", Context.MODE_PRIVATE)

    fun getVoiceApiKey(): String = prefs.getString("voice_api_key", "").orEmpty()

    fun setVoiceApiKey(key: String) = prefs.edit().putString("voice_api_key", key).apply()
}
