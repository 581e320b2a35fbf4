/*
 * Runs DexKitEngine over a real APK at target/service-mode.apk with the first profile of the
 * oneui-dexkit-profiles.json resource. It also drives the discovery provider through
 * package-replaced broadcasts. renamed rebuilds that profile so its class appears under names the
 * APK lacks, which forces the engine to find it by the strings it uses. The last test polls the
 * provider until it is idle. It then checks that discovery runs once per install identity, that
 * bindings are stored, and that feature requests are refused.
 */
package net.renvezo.galaxyservicepanel.compat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.File
import net.renvezo.galaxyservicepanel.example.XposedFramework
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DexKitDiscoveryTest {
    private val apk = File("target/service-mode.apk")
    private val screen = "com.sec.android.RilServiceModeApp.ServiceModeApp"

    private fun profile(): JSONObject = JSONObject(
        javaClass.classLoader!!.getResourceAsStream("oneui-dexkit-profiles.json")!!.bufferedReader().readText(),
    ).getJSONArray("profiles").getJSONObject(0)

    // The catalog's seed, renamed as an older build had it, found through the strings it uses.
    private fun renamed(vararg names: String) = profile().apply {
        // The seed is kept before removal, so the list ends up holding only the renamed copies.
        val seed = getJSONArray("classes").getJSONObject(0)
        val seeds = getJSONArray("classes")
        seeds.remove(0)
        for (name in names) {
            // Each copy goes through JSONObject(seed.toString()), so editing one copy's methods
            // leaves the seed and the other copies untouched.
            seeds.put(JSONObject(seed.toString()).put("name", name).put("anchors", JSONArray(listOf("onCreate", "lines"))).apply {
                val methods = getJSONArray("methods")
                for (index in 0 until methods.length()) {
                    val method = methods.getJSONObject(index)
                    // Method keys are renamed too. For example,
                    // "M:com.sec.android.RilServiceModeApp.ServiceModeApp#onPause()" becomes the
                    // "M:...ServiceModeActivity#onPause()" key read at 247.
                    method.put("key", method.getString("key").replace(screen, name))
                }
            })
        }
    }

    @Test
    fun exploreResolvesTheClassAndItsLifecycleByName() {
        val result = DexKitEngine.explore(apk, profile())
        // "C:" keys map a profile class name to the class found in the APK. "M:" values are found
        // method names, expected in the profile's order.
        assertEquals(screen, result["C:$screen"])
        assertEquals(listOf("onCreate", "onResume", "onPause", "onDestroy"), result.filterKeys { it.startsWith("M:") }.values.toList())
    }

    @Test
    fun aClassUnderAnotherNameIsFoundByTwoAnchorsAndAnAmbiguousOneStaysNull() {
        val old = "com.sec.android.RilServiceModeApp.ServiceModeActivity"
        val found = DexKitEngine.explore(apk, renamed(old))
        assertEquals(screen, found["C:$old"])
        assertEquals("onPause", found["M:$old#onPause()"])
        // Both renamed seeds carry the same anchors and so match the same single class. The match
        // is ambiguous, so neither class is bound, and neither are their methods.
        val twice = DexKitEngine.explore(apk, renamed(old, "$old\$Second"))
        assertNull(twice["C:$old"])
        assertNull(twice["C:$old\$Second"])
        assertNull(twice["M:$old#onPause()"])
    }

    @Test
    fun aReplacedPackageIsDiscoveredOncePerIdentity() {
        val app = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://net.renvezo.galaxyservicepanel.dexkit/ready")
        fun status(): Bundle {
            // Polls for up to 20 seconds. If the state is still not "idle" at the deadline, the
            // last reply is returned anyway, so the assertions below fail with its contents.
            val deadline = System.nanoTime() + 20_000_000_000
            while (true) {
                val reply = app.contentResolver.call(uri, "status", null, null)!!
                if (reply.getString("state") == "idle" || System.nanoTime() > deadline) return reply
                Thread.sleep(20)
            }
        }
        // Android delivers PACKAGE_REPLACED to the manifest's receiver.
        fun broadcast() = DexKitPackageReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:${XposedFramework.scope}")))
        fun replaced(version: Long) {
            // Each install gives the package the real APK path and a version code. A new version
            // is a new identity for discovery.
            XposedFramework.install(app, apk.absolutePath, version)
            broadcast()
        }
        replaced(36)
        var reply = status()
        assertEquals(1, reply.getInt("discoveryStarts"))
        assertEquals("ready", reply.getString(XposedFramework.scope))
        assertEquals(0, reply.getInt("${XposedFramework.scope}.unresolved"))
        val bindings = app.contentResolver.call(uri, "bindings", app.packageName, null)!!
        // Stored bindings are keyed as "<package>|C:<class>".
        assertEquals(screen, GenerationStore.decode(bindings.getByteArray("snapshot")!!).bindings["${XposedFramework.scope}|C:$screen"])
        broadcast()
        // A second broadcast for an unchanged install starts no new discovery, so the count stays
        // 1.
        assertEquals(1, status().getInt("discoveryStarts"))
        Thread.sleep(5)
        replaced(38)
        reply = status()
        // Version 38 is a new identity, so discovery runs a second time.
        assertEquals(2, reply.getInt("discoveryStarts"))
        // No feature prefix is configured, so every feature request is refused.
        val feature = runCatching {
            app.contentResolver.call(uri, "feature_begin", app.packageName, Bundle().apply { putString("rule", "x") })
        }.exceptionOrNull()
        assertTrue(feature is IllegalArgumentException)
    }
}
