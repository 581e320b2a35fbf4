/*
 * Checks MainThreadReload.run from a background thread against a Handler on the main looper.
 * Robolectric's main looper runs posted work only when idled. A served call therefore returns the
 * retire's result from the main thread, an unserved one returns false without ever running the
 * retire, and an exception inside the retire reaches the caller.
 */
package net.renvezo.galaxyservicepanel

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainThreadReloadTest {
    private val main = Handler(Looper.getMainLooper())

    // The framework's reload thread asks Service Mode's main thread to retire the panel.
    private fun fromReloadThread(retire: () -> Boolean, serve: Boolean): Result<Boolean> {
        var result: Result<Boolean>? = null
        // The call runs on its own thread, and runCatching keeps its outcome or exception for the
        // assertions.
        val thread = Thread { result = runCatching { MainThreadReload.run(main, retire) } }.apply { start() }
        while (thread.isAlive) {
            // Without serve, nothing drains the main looper, so run has to give up on its own.
            if (serve) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!
    }

    @Test
    fun aRetireRunsOnTheMainThreadATimedOutOneNeverRunsAndFailuresReachTheCaller() {
        var thread: Thread? = null
        assertEquals(true, fromReloadThread({ thread = Thread.currentThread(); true }, serve = true).getOrThrow())
        assertEquals(Looper.getMainLooper().thread, thread)
        var runs = 0
        assertEquals(false, fromReloadThread({ runs++; true }, serve = false).getOrThrow())
        // Idling after the timeout shows the posted retire was dropped, not just delayed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, runs)
        // A retire that throws on the main thread throws on the reload thread too.
        assertEquals("stuck", fromReloadThread({ error("stuck") }, serve = true).exceptionOrNull()?.message)
    }
}
