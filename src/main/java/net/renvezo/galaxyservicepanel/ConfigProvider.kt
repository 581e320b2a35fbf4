/*
 * Keeps a small settings store that other processes reach through a content provider. call()
 * accepts commands only from this app's own UID or from the UID of the installed TARGET package:
 * disable turns the feature off, and status records a reported state. query() returns a single row
 * of enabled, font and nonce, read from the shared config preferences. Only the disable path calls
 * changed(), so observers of URI re-query after it. Insert, delete and update always throw.
 */
package net.renvezo.galaxyservicepanel

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import kotlin.math.max
import kotlin.math.min

internal class ConfigProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, data: Bundle?): Bundle? {
        // Calls from this app's own UID pass. Any other caller must match TARGET's UID, and a
        // TARGET package that is not installed also ends in a SecurityException.
        val caller = Binder.getCallingUid()
        if (caller != Process.myUid()) {
            try {
                val target = context!!.packageManager.getApplicationInfo(TARGET, 0).uid
                if (caller != target) throw SecurityException("Samsung phone UID required")
            } catch (exception: PackageManager.NameNotFoundException) {
                throw SecurityException(exception)
            }
        }

        if (method == "disable") {
            settings(context!!).edit().putBoolean("enabled", false).apply()
            changed(context!!)
            return Bundle.EMPTY
        }

        // Any method other than disable or status is rejected, and so is status with a null
        // Bundle.
        if (method != "status" || data == null) throw IllegalArgumentException(
            "Unknown status operation"
        )
        // A missing state reads as the empty string, which is not in the allowed set, so it is
        // rejected.
        val state = data.getString("state", "")
        if (state !in
            setOf("active", "disabled", "unsupported", "blocked", "waiting")
        ) throw IllegalArgumentException("Invalid state")

        // A blocked report also sets blocked to true and enabled to false, so query() reports
        // enabled as 0 while blocked stays set. Unlike disable, this path does not call changed().
        settings(context!!).edit()
            .putString("state", state)
            .putLong("checked_at", System.currentTimeMillis())
            .apply { if (state == "blocked") putBoolean("blocked", true).putBoolean("enabled", false) }
            .apply()
        return Bundle.EMPTY
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        args: Array<String>?,
        order: String?
    ): Cursor {
        // Only the exact URI is served. Projection, selection, args and order are ignored, and the
        // cursor always has all three columns.
        if (URI != uri) throw IllegalArgumentException("Unknown settings URI")
        val preferences = settings(context!!)
        val cursor = MatrixCursor(arrayOf("enabled", "font", "nonce"))
        // enabled is 1 only when enabled (default true) is set and blocked (default false) is not.
        // font is clamped to 12..20, so a stored 30 reads as 20 and a missing value reads as 14.
        cursor.addRow(
            arrayOf<Any>(
                if (preferences.getBoolean(
                        "enabled",
                        true
                    ) && !preferences.getBoolean("blocked", false)
                ) 1 else 0,
                max(12, min(20, preferences.getInt("font", 14))),
                preferences.getLong("nonce", 0)
            )
        )
        // Lets the returned cursor's observers re-query when changed() notifies URI.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String =
        "vnd.android.cursor.item/vnd.galaxyservicepanel.config"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, where: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

    companion object {
        const val PACKAGE = "net.renvezo.galaxyservicepanel"
        const val TARGET = "com.sec.android.RilServiceModeApp"
        @JvmField
        val URI: Uri =
            Uri.parse("content://$PACKAGE.config/settings")


        // Mode 0 is Context.MODE_PRIVATE. call() and query() both use this one preferences file.
        @JvmStatic
        fun settings(c: Context): SharedPreferences = c.getSharedPreferences("config", 0)

        // A null observer argument notifies every observer registered on URI.
        @JvmStatic
        fun changed(c: Context) = c.contentResolver.notifyChange(URI, null)
    }
}
