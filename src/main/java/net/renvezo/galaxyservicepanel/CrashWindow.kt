package net.renvezo.galaxyservicepanel

internal object CrashWindow {
    const val WINDOW = 120_000L

    // Keeps distinct exit times within WINDOW of now and adds a confirmed exit once.
    @JvmStatic
    fun record(
        saved: List<Long>,
        exitTime: Long,
        now: Long,
        confirmed: Boolean
    ): List<Long> {
        // Drops future times and times more than WINDOW old: with now = 200000, 80000 stays and
        // 79999 goes.
        val pruned = saved.filter { it <= now && now - it <= WINDOW }.distinct()
        return if (confirmed && exitTime > 0 && exitTime <= now &&
            now - exitTime <= WINDOW && exitTime !in pruned) pruned + exitTime else pruned
    }

    /**
     * Three distinct exits within the window count as blocked.
     */
    @JvmStatic
    fun blocked(times: List<Long>): Boolean = times.size >= 3
}
