package net.renvezo.galaxyservicepanel

import android.content.ClipboardManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.sec.android.RilServiceModeApp.ServiceModeApp
import io.github.libxposed.api.HookDispatcher
import net.renvezo.galaxyservicepanel.example.XposedFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lines = mapOf("" to listOf("LTE BAND:3", "RSRP:-96"))

    @After
    fun unload() {
        // HookDispatcher keeps its hooks in a process-wide object. Without unhooking them, one
        // test's hooks would still run around the next test's Service Mode.
        HookDispatcher.handles().forEach { it.unhook() }
        PanelController.retire()
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun serviceMode(): ServiceModeApp {
        // The steps keep this order: install the package, load the module into it, then open the
        // screen with the given pages.
        XposedFramework.install(app)
        XposedFramework.load(app)
        return XposedFramework.open(lines).get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun switchingOffShowsTheStockScreenAtTheNextStart() {
        // The module is turned off before Service Mode starts, so the screen comes up without the
        // panel list and the stored state reads "disabled".
        settings().get().findViewById<MaterialSwitch>(R.id.module_enabled)!!.performClick()
        val screen = serviceMode()
        assertNull(screen.findViewById(R.id.panel_list))
        assertEquals("disabled", ConfigProvider.settings(app).getString("state", null))
    }

    @Test
    fun sliderAt18ChangesThePanelTextSize() {
        val screen = serviceMode()
        settings().get().findViewById<Slider>(R.id.font_slider)!!.value = 18f
        // Runs the main looper's pending work, so whatever the slider change queued has reached
        // the open screen before the list is read.
        idle()
        val list = screen.findViewById<ListView>(R.id.panel_list)!!
        val value = (list.adapter.getView(1, null, list) as ViewGroup).let(::texts).first { it.text == "-96" }
        // The expected size is 18 sp in pixels: at a scaledDensity of 1.0 it is 18 px, and at 2.0
        // it is 36 px.
        assertEquals(18 * app.resources.displayMetrics.scaledDensity, value.textSize)
    }

    @Test
    fun guardResetLiftsABlock() {
        // Puts the guard into "blocked" through the provider before the screen opens, so the reset
        // row shows. That row is the button's grandparent view.
        app.contentResolver.call(ConfigProvider.URI, "status", null, Bundle().apply { putString("state", "blocked") })
        val activity = settings().get()
        val reset = activity.findViewById<Button>(R.id.guard_reset)!!
        assertEquals(View.VISIBLE, (reset.parent.parent as View).visibility)
        reset.performClick()
        idle()
        assertEquals(View.GONE, (reset.parent.parent as View).visibility)
        // After the reset, Service Mode shows the panel again and the stored state is "active".
        assertNotNull(serviceMode().findViewById(R.id.panel_list))
        assertEquals("active", ConfigProvider.settings(app).getString("state", null))
    }

    @Test
    fun copyPutsTheDialCodeOnTheClipboard() {
        val activity = settings().get()
        texts(activity.window.decorView as ViewGroup).first { it.text == "Copy code" }.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("*#0011#", clip.getItemAt(0).text.toString())
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    fun tabsAndTheirScrollSurviveRecreation() {
        val controller = settings()
        val tabs = controller.get().findViewById<TabLayout>(R.id.settings_tabs)!!
        tabs.getTabAt(2)!!.select()
        idle()
        page(tabs, 2).scrollTo(0, 60)
        // recreate destroys and rebuilds the activity. Both the selected tab and the page's scroll
        // position must come back from saved state.
        controller.recreate()
        idle()
        val restored = controller.get().findViewById<TabLayout>(R.id.settings_tabs)!!
        assertEquals(2, restored.selectedTabPosition)
        assertEquals(60, page(restored, 2).scrollY)
    }

    /**
     * Assumes the TabLayout's parent holds the pages container as its second child, with one
     * NestedScrollView per tab in tab order.
     */
    private fun page(tabs: TabLayout, index: Int) =
        ((tabs.parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(index) as NestedScrollView

    /**
     * Collects every TextView depth-first in layout order. A Button is a TextView, so the "Copy
     * code" button is found too.
     */
    private fun texts(view: ViewGroup): List<TextView> = (0 until view.childCount).flatMap {
        when (val child = view.getChildAt(it)) {
            is TextView -> listOf(child)
            is ViewGroup -> texts(child)
            else -> emptyList()
        }
    }
}
