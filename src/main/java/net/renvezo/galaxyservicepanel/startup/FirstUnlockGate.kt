package net.renvezo.galaxyservicepanel.startup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager

/**
 * Runs an action once the device's user is unlocked for the first time since boot: at once when
 * already unlocked, else when ACTION_USER_UNLOCKED arrives.
 */
class FirstUnlockGate {
    fun run(context: Context, action: () -> Unit) {
        val users = context.getSystemService(UserManager::class.java)
        UnlockStartup(
            isUnlocked = { users == null || users.isUserUnlocked },
            subscribe = { ready ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) = ready()
                }
                // The system still delivers its own broadcasts to a receiver that is not exported.
                context.registerReceiver(
                    receiver,
                    IntentFilter(Intent.ACTION_USER_UNLOCKED),
                    Context.RECEIVER_NOT_EXPORTED,
                )
                val unsubscribe: () -> Unit = { context.unregisterReceiver(receiver) }
                unsubscribe
            },
        ).run(action)
    }
}
