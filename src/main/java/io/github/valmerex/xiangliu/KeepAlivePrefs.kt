/*
 * One keep-alive flag in its own private preferences file, enabled by default when unset.
 */
package io.github.valmerex.xiangliu

import android.content.Context

class KeepAlivePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("xiangliu_keep_alive", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()
}
