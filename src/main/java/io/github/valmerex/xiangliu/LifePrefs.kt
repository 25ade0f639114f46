/*
 * Each property reads or writes a private preferences file directly with nothing cached; enabled
 * defaults to false, level to 2.
 */
package io.github.valmerex.xiangliu

import android.content.Context

/** Prefs for the "life" mode: on/off + level (clamped to 1..3). */
class LifePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("xiangliu_life", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    var level: Int
        get() = prefs.getInt("level", 2).coerceIn(1, 3)
        set(value) = prefs.edit().putInt("level", value.coerceIn(1, 3)).apply()
}
