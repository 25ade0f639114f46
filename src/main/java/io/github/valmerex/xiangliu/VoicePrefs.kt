/*
 * Reads the saved speech speed from "xiangliu_voice" preferences, or 1.0 when none is stored.
 */
package io.github.valmerex.xiangliu

import android.content.Context

class VoicePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("xiangliu_voice", Context.MODE_PRIVATE)

    fun getSpeed(): Float = prefs.getFloat("speed", 1.0f)
}
