/*
 * Checks when PhoneGuard refuses to arm Service Mode. Each step arms the guard as a new process id
 * through start, then records that process's exit in Robolectric's ActivityManager through exit,
 * so the next arm can examine it. The first test shows which exits are counted and that a new
 * nonce lifts the block. The second shows which exits are ignored.
 */
package net.renvezo.galaxyservicepanel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.SystemClock
import android.system.OsConstants
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class PhoneGuardTest {
    private val app = RuntimeEnvironment.getApplication()

    // Service Mode starts as process [pid] and arms the guard.
    private fun start(pid: Int, nonce: Long = 1L): Boolean {
        ShadowProcess.setPid(pid)
        return PhoneGuard(app).arm(nonce)
    }

    private fun exit(
        pid: Int,
        reason: Int,
        status: Int = 0,
        process: String = "com.sec.android.RilServiceModeApp",
        ago: Long = 0,
    ) {
        // Moves the clock on between an arm and the exit that follows it. ago then dates the
        // record back from that time: ago = 60_000 stamps the exit one minute earlier.
        SystemClock.sleep(10)
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setPid(pid).setProcessName(process).setReason(reason)
                .setStatus(status).setTimestamp(System.currentTimeMillis() - ago).build(),
        )
    }

    @Test
    fun threeCountedCrashesWithinTwoMinutesBlockUntilANewNonce() {
        // Three counted kinds follow: a Java crash, a SIGSEGV signal and a native crash.
        assertTrue(start(101))
        exit(101, ApplicationExitInfo.REASON_CRASH)
        assertTrue(start(102))
        exit(102, ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGSEGV)
        assertTrue(start(103))
        exit(103, ApplicationExitInfo.REASON_CRASH_NATIVE)
        // After three counted exits under nonce 1, every arm with that nonce is refused, including
        // repeated tries.
        assertFalse(start(104))
        assertFalse(start(105))
        // The same guard arms again once the nonce changes to 2.
        assertTrue(start(106, nonce = 2L))
    }

    @Test
    fun exitsThePanelCannotHaveCausedAreNotCounted() {
        assertTrue(start(201))
        // Death by SIGKILL is not counted, unlike the SIGSEGV signal in the test above.
        exit(201, ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL)
        assertTrue(start(202))
        // The crash is dated a minute back, before this process was armed.
        exit(202, ApplicationExitInfo.REASON_CRASH, ago = 60_000)
        assertTrue(start(203))
        exit(203, ApplicationExitInfo.REASON_OTHER)
        assertTrue(start(204))
        // This exit belongs to another process name, so it is not the Service Mode process's exit.
        exit(204, ApplicationExitInfo.REASON_CRASH, process = "com.android.phone")
        assertTrue(start(205))
        // A clean stop disarms: its exit is never examined.
        PhoneGuard(app).disarm()
        exit(205, ApplicationExitInfo.REASON_CRASH)
        assertTrue(start(206))
        // ANR and initialization failure exits are not counted either, so after all seven exits
        // the guard still arms at 73.
        exit(206, ApplicationExitInfo.REASON_ANR)
        assertTrue(start(207))
        exit(207, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE)
        assertTrue(start(208))
    }
}
