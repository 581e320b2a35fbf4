/*
 * Decides at startup whether a guarded feature may run, keeping crash bookkeeping in private
 * SharedPreferences. arm compares the stored pid, boot count and estimated start time with the
 * current process to tell a re-arm of the same process from a new one. When an armed process was
 * replaced, the package's recorded exit reasons for that pid become ExitEvidence and are fed
 * through CrashWindow with the stored failure timestamps. The outcome is written back, and a
 * blocked result persists until arm sees a different nonce. disarm clears the armed flag, so the
 * next start skips the exit-history check.
 */
package net.renvezo.galaxyservicepanel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.os.SystemClock
import android.provider.Settings

import kotlin.math.abs

internal class PhoneGuard(
    private val context: Context,
) {
    // Wall-clock estimate of when this process was started.
    private val start =
        System.currentTimeMillis() - SystemClock.elapsedRealtime() +
            Process.getStartElapsedRealtime()
    private val saved: SharedPreferences =
        context.getSharedPreferences("galaxy-service-panel-guard", Context.MODE_PRIVATE)
    private val boot = Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.BOOT_COUNT,
        -1,
    )

    /**
     * Returns true while not blocked; commit writes synchronously, so the state is on disk even if
     * the process dies right after.
     */
    fun arm(nonce: Long): Boolean {
        val now = System.currentTimeMillis()
        // A new nonce resets all stored guard state.
        if (saved.getLong("nonce", 0L) != nonce) {
            saved.edit().clear().putLong("nonce", nonce).commit()
        }
        val lastPid = saved.getInt("pid", -1)
        val recorded = saved.getString("failures", "").orEmpty()
            .split(",")
            .filter(String::isNotEmpty)
            .mapNotNull { it.toLongOrNull() }
        var failures = CrashWindow.record(
            recorded,
            0L,
            now,
            false,
        )

        // Pid alone can be reused, so boot count and start estimate must match too; e.g. stored
        // start 1000000 against 1001500 differs by 1500 ms, under 2000, so it counts as the same
        // process.
        val sameProcess = lastPid == Process.myPid() &&
            saved.getInt("boot", -2) == boot &&
            abs(saved.getLong("start", 0L) - start) < 2_000L
        // Skipped after disarm or a blocked start, since both leave armed false.
        if (!sameProcess && lastPid > 0 && saved.getBoolean("armed", false)) {
            // The previous armed process was replaced: look at how it exited.
            try {
                val activityManager = context.getSystemService(ActivityManager::class.java)
                // Filtered to the last pid and capped at 4 records; a null manager yields an empty
                // list.
                val reasons = activityManager
                    ?.getHistoricalProcessExitReasons("com.sec.android.RilServiceModeApp", lastPid, 4)
                    .orEmpty()
                for (reason in reasons) {
                    val evidence = ExitEvidence(
                        reason.pid,
                        reason.processName,
                        reason.timestamp,
                        when (reason.reason) {
                            ApplicationExitInfo.REASON_SIGNALED -> ExitEvidence.Reason.SIGNAL
                            ApplicationExitInfo.REASON_CRASH -> ExitEvidence.Reason.CRASH
                            ApplicationExitInfo.REASON_CRASH_NATIVE -> ExitEvidence.Reason.NATIVE_CRASH
                            ApplicationExitInfo.REASON_ANR -> ExitEvidence.Reason.ANR
                            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> {
                                ExitEvidence.Reason.INITIALIZATION
                            }
                            else -> ExitEvidence.Reason.OTHER
                        },
                        reason.status,
                    )
                    // A missing value defaults to Long.MAX_VALUE and is passed unchanged to
                    // countable.
                    val armedSince = saved.getLong("armed_since", Long.MAX_VALUE)
                    val countable = evidence.countable(lastPid, armedSince, now)
                    failures = CrashWindow.record(failures, reason.timestamp, now, countable)
                }
            } catch (_: RuntimeException) {
                // An unavailable exit history must not turn an ordinary start into a crash.
            }
        }

        val serialized = failures.joinToString(",", transform = Long::toString)
        val blocked = saved.getBoolean("blocked", false) || CrashWindow.blocked(failures)
        // blocked is sticky until the nonce changes.
        saved.edit()
            .putInt("pid", Process.myPid())
            .putInt("boot", boot)
            .putLong("start", start)
            .putLong("armed_since", now)
            .putBoolean("armed", !blocked)
            .putString("failures", serialized)
            .putBoolean("blocked", blocked)
            .commit()
        return !blocked
    }

    fun disarm() {
        saved.edit().putBoolean("armed", false).commit()
    }
}
