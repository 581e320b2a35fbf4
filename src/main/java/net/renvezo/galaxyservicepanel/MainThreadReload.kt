/*
 * Runs a Boolean task on a Handler's looper and blocks the caller until it finishes or is
 * cancelled. One atomic state, shared by the posted runnable and the waiting thread, decides
 * whether the task runs or is skipped.
 */
package net.renvezo.galaxyservicepanel

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object MainThreadReload {
    private const val WAITING = 0
    private const val RUNNING = 1
    private const val CANCELLED = 2

    /**
     * Runs [task] on the looper of [main] and returns its result. If the task has not started
     * within 750 ms it is cancelled and false is returned; once started, it is waited for.
     */
    fun run(main: Handler, task: () -> Boolean): Boolean {
        // Running inline avoids blocking the very looper that would have to run the posted task.
        if (Looper.myLooper() == main.looper) return task()
        var interrupted = false
        val state = AtomicInteger(WAITING)
        val done = CountDownLatch(1)
        var result = false
        var failure: Throwable? = null
        if (!main.post {
                // Only one side can move the state out of WAITING, so a task the caller has
                // cancelled never runs late.
                if (!state.compareAndSet(WAITING, RUNNING)) return@post
                try {
                    result = task()
                } catch (thrown: Throwable) {
                    failure = thrown
                } finally {
                    // The latch is released only after result or failure is set, so the waiter can
                    // read them once await returns.
                    done.countDown()
                }
            }
        ) return false
        try {
            val completed = try {
                done.await(750L, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                interrupted = true
                false
            }
            if (!completed) {
                // If the runnable already set RUNNING, cancelling fails and the loop waits with no
                // limit, even through interrupts.
                if (state.compareAndSet(WAITING, CANCELLED)) return false
                while (done.count != 0L) {
                    try {
                        done.await()
                    } catch (_: InterruptedException) {
                        interrupted = true
                    }
                }
            }
            failure?.let { throw it }
            return result
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
