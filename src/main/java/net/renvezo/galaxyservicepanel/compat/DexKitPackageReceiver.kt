package net.renvezo.galaxyservicepanel.compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class DexKitPackageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only add or replace broadcasts for a configured target go on; a missing data URI gives a
        // null package and is ignored.
        if (intent.action !in setOf(
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REPLACED,
            ) ||
            intent.data?.schemeSpecificPart !in DexKitConfig.TARGETS
        ) {
            return
        }
        // Wakes the provider through its status call so it refreshes the
        // bindings of the installed or updated target.
        context.contentResolver.call(
            Uri.parse("content://${context.packageName}.dexkit/ready"),
            "status",
            null,
            null,
        )
    }
}
