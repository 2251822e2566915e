/*
 * Checks each typed Flag factory: get gives the default, a cached override replaces it for both
 * get and getLegacy, and clearCache brings the default back.
 */
package flags

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlagTest {
    private fun <T : Any> check(flag: Flag<T>, default: T, override: T) {
        assertEquals(default, flag.get())
        flag.setCache(override)
        assertEquals(override, flag.get())
        assertEquals(override, flag.getLegacy())
        flag.clearCache()
        assertEquals(default, flag.get())
    }

    @Test
    fun typedFlagsGiveTheirDefaultUnlessOverridden() {
        check(Flag.booleanFlag("dark_mode", true), true, false)
        check(Flag.intFlag("retries", 3), 3, 5)
        check(Flag.longFlag("timeout_ms", 30_000L), 30_000L, 1_000L)
        check(Flag.floatFlag("ratio", 0.5f), 0.5f, 0.25f)
        check(Flag.stringFlag("endpoint", "prod"), "prod", "staging")
        // Building flags and caching overrides does not make Flag ready.
        assertFalse(Flag.isReady())
    }
}
