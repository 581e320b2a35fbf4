/*
 * Builds single-thread executors that run queued tasks one at a time in submission order from an
 * unbounded queue, letting the thread exit after idleMillis without work.
 */
package net.renvezo.galaxyservicepanel

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object BackgroundExecutors {
    fun serial(name: String, daemon: Boolean = false, idleMillis: Long = 30_000): ThreadPoolExecutor =
        ThreadPoolExecutor(
            1,
            1,
            idleMillis,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue()
        ) { r -> Thread(r, name).apply { isDaemon = daemon } }
            .apply { allowCoreThreadTimeOut(true) }
}
