package net.renvezo.galaxyservicepanel

import android.content.Intent
import android.os.Looper
import android.os.UserManager
import com.sec.android.RilServiceModeApp.ServiceModeApp
import io.github.libxposed.api.HookDispatcher
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import net.renvezo.galaxyservicepanel.example.XposedFramework
import net.renvezo.galaxyservicepanel.startup.FirstUnlockGate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HookStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun unload() = HookDispatcher.handles().forEach { it.unhook() }

    private fun unlock(unlocked: Boolean) {
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(unlocked)
        if (unlocked) app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aLockedUserGetsTheActionOnceAfterUnlocking() {
        unlock(false)
        var runs = 0
        FirstUnlockGate().run(app) { runs++ }
        assertEquals(0, runs)
        unlock(true)
        unlock(true)
        assertEquals(1, runs)
    }

    @Test
    fun lifecycleHooksGoInOncePerClassLoaderAfterTheFirstUnlock() {
        XposedFramework.install(app)
        unlock(false)
        val entry = XposedFramework.load(app)
        assertEquals(0, HookDispatcher.handles().size)
        unlock(true)
        assertEquals(4, HookDispatcher.handles().size)
        entry.onPackageReady(XposedModuleInterface.PackageReadyParam(XposedFramework.scope, ServiceModeApp::class.java.classLoader!!))
        assertEquals(4, HookDispatcher.handles().size)
    }

    @Test
    fun serviceConnectionLogsTheFrameworkMetadata() {
        val service = XposedService(101, "Test framework", 7)
        XposedServiceHelper.bind(service)
        XposedServiceHelper.died(service)
        val deadline = System.nanoTime() + 5_000_000_000
        fun messages() = ShadowLog.getLogsForTag("OneUIModsBinder").map { it.msg }
        while (messages().size < 2 && System.nanoTime() < deadline) Thread.sleep(10)
        assertEquals(
            setOf("CONNECTED net.renvezo.galaxyservicepanel api=101 framework=Test framework version=7", "DISCONNECTED net.renvezo.galaxyservicepanel"),
            messages().toSet(),
        )
    }
}
