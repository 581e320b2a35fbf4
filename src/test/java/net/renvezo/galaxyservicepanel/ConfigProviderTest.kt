package net.renvezo.galaxyservicepanel

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ConfigProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver

    private fun query(): List<Long> = resolver.query(ConfigProvider.URI, null, null, null, null)!!.use {
        it.moveToFirst()
        listOf(it.getLong(0), it.getLong(1), it.getLong(2))
    }

    private fun status(state: String?) =
        resolver.call(ConfigProvider.URI, "status", null, Bundle().apply { putString("state", state) })

    @Test
    fun serviceModeReadsSettingsReportsStatusAndDisables() {
        assertEquals(listOf(1L, 14L, 0L), query())
        ConfigProvider.settings(app).edit().putInt("font", 25).putLong("nonce", 7).commit()
        assertEquals(listOf(1L, 20L, 7L), query())
        status("active")
        assertEquals("active", ConfigProvider.settings(app).getString("state", null))
        assertTrue(ConfigProvider.settings(app).getLong("checked_at", 0) > 0)
        var changes = 0
        resolver.registerContentObserver(ConfigProvider.URI, false, object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) { changes++ }
        })
        resolver.call(ConfigProvider.URI, "disable", null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, changes)
        assertEquals(0L, query()[0])
    }

    @Test
    fun blockedStatusDisablesUntilCleared() {
        status("blocked")
        assertEquals(0L, query()[0])
        assertFalse(ConfigProvider.settings(app).getBoolean("enabled", true))
    }

    @Test
    fun onlyServiceModeMayCallAndOnlyKnownStates() {
        assertEquals(IllegalArgumentException::class.java, runCatching { status("crashed") }.exceptionOrNull()?.javaClass)
        assertEquals(IllegalArgumentException::class.java, runCatching { status(null) }.exceptionOrNull()?.javaClass)
        ShadowBinder.setCallingUid(app.applicationInfo.uid + 1)
        // Service Mode is not installed: every other caller is refused.
        assertEquals(SecurityException::class.java, runCatching { status("active") }.exceptionOrNull()?.javaClass)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = ConfigProvider.TARGET
            applicationInfo = ApplicationInfo().apply { packageName = ConfigProvider.TARGET; uid = 10_321 }
        })
        assertEquals(SecurityException::class.java, runCatching { status("active") }.exceptionOrNull()?.javaClass)
        ShadowBinder.setCallingUid(10_321)
        status("waiting")
        assertEquals("waiting", ConfigProvider.settings(app).getString("state", null))
    }
}
