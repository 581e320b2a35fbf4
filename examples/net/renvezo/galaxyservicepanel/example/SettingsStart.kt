/*
 * Opens the module app the way a launcher would and prints what each settings tab shows. The
 * launch intent comes from the package manager, so the activity under test is the one the manifest
 * exposes to the launcher. Each tab is selected in turn, and the visible text views beneath it are
 * printed depth first.
 */
package net.renvezo.galaxyservicepanel.example

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import net.renvezo.galaxyservicepanel.R
import net.renvezo.galaxyservicepanel.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The module app's start: opens the launcher's activity as Android's launcher would and prints
 * what each tab shows.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher opens ${launch.component!!.className}")
        // setup drives the activity through create, start and resume, so the tabs exist before the
        // loop reads them.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, launch).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.settings_tabs)!!
        for (index in 0 until tabs.tabCount) {
            // Selecting the tab first lets the content below it switch before it is printed.
            tabs.getTabAt(index)!!.select()
            println("== ${tabs.getTabAt(index)!!.text}")
            // The tab content is taken as the second child of the tabs' parent, which depends on
            // the layout's order.
            print((tabs.parent as ViewGroup).getChildAt(1))
        }
    }

    private fun print(view: View) {
        // An invisible view is skipped together with everything under it, so content hidden by the
        // selected tab does not print.
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
            is ViewGroup -> for (index in 0 until view.childCount) print(view.getChildAt(index))
        }
    }
}
