package net.renvezo.galaxyservicepanel.compat

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.sec.android.RilServiceModeApp.ServiceModeApp
import net.renvezo.galaxyservicepanel.example.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A plain Application, so that DexSymbols is configured by the test, once for this process.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DexSymbolsTest {
    // Service Mode as an updated build compiles it: lifecycle methods under other names.
    class UpdatedScreen : Activity() {
        fun a() = Unit
        @Suppress("UNUSED_PARAMETER")
        fun b(state: Bundle?) = Unit
    }

    // Answers "bindings" as DexKitProvider does once discovery is done.
    class Bindings : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            putInt("moduleVersion", 14)
            putBoolean("ready", ready)
            putByteArray("snapshot", GenerationStore.encode(GenerationStore.Result("ready", flat)))
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    companion object {
        private const val TARGET = "com.sec.android.RilServiceModeApp"
        @Volatile
        private var ready = false
        // Keys name members by the reviewed build's names; values are the updated build's.
        private val owner = ServiceModeApp::class.java.name
        private val flat = mapOf(
            // The APK path as it shows in the class loader that loaded it.
            "$TARGET|paths.count" to "1",
            "$TARGET|paths.0" to UpdatedScreen::class.java.classLoader.toString(),
            "$TARGET|C:$owner" to UpdatedScreen::class.java.name,
            "$TARGET|M:$owner#onResume()" to "a",
            "$TARGET|M:$owner#onCreate(android.os.Bundle)" to "b",
            "$TARGET|M:$owner#onPause()" to null,
        )
    }

    @Test
    fun actionsWaitForTheBindingsWhichResolveRenamedMembers() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(Bindings::class.java, "net.renvezo.galaxyservicepanel.dexkit")
        // Service Mode at a build the module has not reviewed waits for discovery.
        XposedFramework.install(app, version = 36)
        var runs = 0
        DexSymbols.whenPrepared(app.createPackageContext(TARGET, 0)) { runs++ }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, runs)
        ready = true
        app.contentResolver.notifyChange(Uri.parse("content://net.renvezo.galaxyservicepanel.dexkit/ready"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
        val screen = UpdatedScreen::class.java
        assertEquals("a", screen.compatibleDeclaredMethod("onResume").name)
        assertEquals("b", screen.compatibleDeclaredMethod("onCreate", Bundle::class.java).name)
        // A method the discovery could not prove is refused, not guessed.
        val unproven = runCatching { screen.compatibleDeclaredMethod("onPause") }.exceptionOrNull()
        assertTrue(unproven is NoSuchMethodException && unproven.message!!.startsWith("Unproven"))
        assertEquals(screen, DexSymbols.findClass(ServiceModeApp::class.java.name, screen.classLoader))
        assertEquals(ServiceModeApp::class.java.name, DexSymbols.logicalName(screen))
    }
}
