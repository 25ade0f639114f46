/*
 * Reads the user's display label from "xiangliu_user" preferences, falling back to "你" when unset.
 */
package io.github.valmerex.xiangliu

import android.content.Context

class UserPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("xiangliu_user", Context.MODE_PRIVATE)

    fun getUserLabel(): String = prefs.getString("user_label", "你") ?: "你"
}
