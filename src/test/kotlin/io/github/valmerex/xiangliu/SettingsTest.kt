/*
 * Checks the defaults of KeepAlivePrefs and LifePrefs and that a change persists, by reading each
 * value back through a new instance.
 */
package io.github.valmerex.xiangliu

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun keepsKeepAliveAndLifeMode() {
        // Keep-alive starts on; life mode starts off at level 2.
        assertTrue(KeepAlivePrefs(context).enabled)
        KeepAlivePrefs(context).enabled = false
        assertFalse(KeepAlivePrefs(context).enabled)

        val life = LifePrefs(context)
        assertFalse(life.enabled)
        assertEquals(2, life.level)
        life.enabled = true
        // level is clamped to 1..3, so 5 reads back as 3 and 0 as 1.
        life.level = 5
        assertTrue(LifePrefs(context).enabled)
        assertEquals(3, LifePrefs(context).level)
        life.level = 0
        assertEquals(1, LifePrefs(context).level)
    }
}
