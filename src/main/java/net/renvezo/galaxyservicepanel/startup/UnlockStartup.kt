/*
 * Runs ready at most once, immediately if already unlocked, otherwise when the subscribed callback
 * or a final recheck sees the unlock, then unsubscribes.
 */
package net.renvezo.galaxyservicepanel.startup

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class UnlockStartup(
    private val isUnlocked: () -> Boolean,
    private val subscribe: (ready: () -> Unit) -> () -> Unit,
) {
    fun run(ready: () -> Unit) {
        if (isUnlocked()) {
            ready()
            return
        }

        val completed = AtomicBoolean(false)
        val disposed = AtomicBoolean(false)
        val unsubscribe = AtomicReference<(() -> Unit)?>(null)

        fun dispose() {
            // If the handle isn't stored yet, disposed stays false, so a later call can still
            // unsubscribe.
            unsubscribe.get()?.takeIf { disposed.compareAndSet(false, true) }?.invoke()
        }

        fun checkReady() {
            // The compare-and-set lets only the first caller to see the unlock run ready.
            if (isUnlocked() && completed.compareAndSet(false, true)) {
                dispose()
                ready()
            }
        }

        unsubscribe.set(subscribe(::checkReady))
        // The callback may already have fired during subscribe, before the unsubscribe handle was stored.
        if (completed.get()) {
            dispose()
            return
        }
        // Catches an unlock that happened after the first check but before the subscription.
        checkReady()
    }
}
