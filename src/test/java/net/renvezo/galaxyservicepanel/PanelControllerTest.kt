/*
 * Tests the panel that the module lays over Service Mode's stock list. Before each test,
 * XposedFramework is installed. Then each test loads the module, opens ServiceModeApp with the
 * pages below and inspects R.id.panel_list, the stock list and the "state" string in
 * ConfigProvider's settings. After each test, every installed hook is unhooked and PanelController
 * is retired, so the next test starts with no hooks or panel.
 */
package net.renvezo.galaxyservicepanel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.sec.android.RilServiceModeApp.ServiceModeApp
import io.github.libxposed.api.HookDispatcher
import net.renvezo.galaxyservicepanel.example.XposedFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class PanelControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The "" page is the menu, and tapping "[1] …" opens page "1". Page 1's "BAND:3" line gives
     * the summary "LTE B3".
     */
    private val pages = mapOf(
        "" to listOf("[1] BASIC INFORMATION", "[2] SIM2 INFORMATION"),
        "1" to listOf("BASIC INFORMATION", "LTE RRC:CON BAND:3", "RSRP:-96, RSRQ:-11, SNR:9.6"),
    )

    @Before
    fun install() = XposedFramework.install(app)

    @After
    fun unload() {
        // handles() returns a copy of the entries, so unhooking while iterating does not disturb
        // the loop.
        HookDispatcher.handles().forEach { it.unhook() }
        PanelController.retire()
    }

    /**
     * The value is null until the module has written a state.
     */
    private fun state() = ConfigProvider.settings(app).getString("state", null)

    @Test
    fun panelFollowsServiceModeAndForwardsMenuTaps() {
        XposedFramework.load(app)
        val screen = XposedFramework.open(pages).get()
        assertEquals("Menu", summary(screen))
        assertEquals("active", state())
        val panel = panel(screen)!!
        // Row 0 is "[1] BASIC INFORMATION". The panel forwards the tap to the stock list, which
        // opens page "1", as the next two assertions show.
        panel.performItemClick(null, 0, panel.adapter.getItemId(0))
        assertEquals("LTE B3", summary(screen))
        assertEquals(pages["1"], (0 until stock(screen).adapter.count).map { stock(screen).adapter.getItem(it) })
        // Service Mode pushes new lines, and the panel's summary follows them: BAND:7 becomes "LTE
        // B7".
        screen.show(listOf("LTE BAND:7 RRC:IDLE"))
        assertEquals("LTE B7", summary(screen))
    }

    @Test
    fun disabledKeepsTheStockScreen() {
        // Written with commit before load, so the module reads enabled = false when it starts.
        ConfigProvider.settings(app).edit().putBoolean("enabled", false).commit()
        XposedFramework.load(app)
        val screen = XposedFramework.open(pages).get()
        assertNull(panel(screen))
        assertEquals(View.VISIBLE, stock(screen).visibility)
        assertEquals("disabled", state())
    }

    @Test
    fun threeCountedCrashesBlockThePanel() {
        XposedFramework.load(app)
        // Pids 301 to 303 each open Service Mode, then get an exit record with REASON_CRASH under
        // the scope's process name.
        for (pid in 301..303) {
            ShadowProcess.setPid(pid)
            XposedFramework.open(pages)
            SystemClock.sleep(10)
            shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setPid(pid).setProcessName(XposedFramework.scope)
                    .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis()).build(),
            )
        }
        ShadowProcess.setPid(304)
        // The fourth process sees three counted crashes, so no panel is added and the state is
        // "blocked".
        assertNull(panel(XposedFramework.open(pages).get()))
        assertEquals("blocked", state())
    }

    @Test
    fun afterAHotReloadThePanelStillFollows() {
        val entry = XposedFramework.load(app)
        val controller = XposedFramework.open(pages)
        // After the hot reload, the old panel is gone and four hooks are installed. A pause and
        // resume then restore a panel that still tracks shown lines.
        XposedFramework.reload(entry)
        assertNull(panel(controller.get()))
        assertEquals(4, HookDispatcher.handles().size)
        controller.pause().resume()
        controller.get().show(pages.getValue("1"))
        assertEquals("LTE B3", summary(controller.get()))
    }

    @Test
    fun fontAppliesLiveAndShowStockDisables() {
        XposedFramework.load(app)
        // The root page is replaced by page 1's lines, so the panel opens on detail rows with
        // values.
        val screen = XposedFramework.open(pages + ("" to pages.getValue("1"))).get()
        ConfigProvider.settings(app).edit().putInt("font", 18).commit()
        ConfigProvider.changed(app)
        // Idling the main looper delivers the change notification before the panel is inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val list = panel(screen)!!
        val value = list.adapter.getView(1, null, list).let { texts(it) }.first { it.text == "CON" }
        // The value text is sized at the font setting plus 2, in sp: (18 + 2) × scaledDensity.
        assertEquals((18 + 2) * app.resources.displayMetrics.scaledDensity, value.textSize)
        (list.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as Button }.performClick()
        // The last button beside the panel turns the panel off. This removes the list, stores
        // enabled = false and sets the state to "disabled".
        assertNull(panel(screen))
        assertFalse(ConfigProvider.settings(app).getBoolean("enabled", true))
        assertEquals("disabled", state())
    }

    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun panel(screen: ServiceModeApp): ListView? = screen.findViewById(R.id.panel_list)

    /**
     * The stock list is the first child of the content view.
     */
    private fun stock(screen: ServiceModeApp): ListView =
        (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView)

    /**
     * The summary is the first child of the panel list's parent.
     */
    private fun summary(screen: ServiceModeApp) =
        ((panel(screen)!!.parent as ViewGroup).getChildAt(0) as TextView).text.toString()
}
