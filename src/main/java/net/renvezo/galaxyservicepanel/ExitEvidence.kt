package net.renvezo.galaxyservicepanel

import android.system.OsConstants

/**
 * One recorded exit of a process, as PhoneGuard reads it from ApplicationExitInfo.
 */
internal class ExitEvidence(
    private val pid: Int,
    private val processName: String?,
    private val timestamp: Long,
    private val reason: Reason,
    // The signal number for signalled exits.
    private val status: Int,
) {
    enum class Reason { SIGNAL, CRASH, NATIVE_CRASH, ANR, INITIALIZATION, OTHER }

    /**
     * True only for an exit of the armed process, while it was armed, for a reason the panel may
     * have caused. SIGKILL and OTHER never count.
     */
    fun countable(lastPid: Int, armedSince: Long, now: Long): Boolean =
        pid == lastPid &&
            processName == PROCESS &&
            timestamp in armedSince..now &&
            when (reason) {
                Reason.SIGNAL -> status in CRASH_SIGNALS
                Reason.OTHER -> false
                else -> true
            }

    private companion object {
        const val PROCESS = "com.sec.android.RilServiceModeApp"
        val CRASH_SIGNALS = setOf(
            OsConstants.SIGSEGV,
            OsConstants.SIGABRT,
            OsConstants.SIGBUS,
            OsConstants.SIGILL,
            OsConstants.SIGFPE,
        )
    }
}
