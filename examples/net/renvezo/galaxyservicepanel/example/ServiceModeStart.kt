/*
 * Runs Service Mode with the module loaded, under Robolectric, and prints each stage the panel
 * goes through. It installs the Service Mode package and registers the module app's framework
 * connection. It then loads the module's entry, binds the framework service and opens Service Mode
 * on pages built from an input file. After that it taps the first menu row, hot-reloads the entry
 * and pauses and resumes the screen. printBindings waits on the DexKit provider between the two
 * hook counts, and print reads the PanelView tree and the recorded state.
 */
package net.renvezo.galaxyservicepanel.example

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import io.github.libxposed.api.HookDispatcher
import android.widget.ListView
import android.widget.TextView
import java.io.File
import net.renvezo.galaxyservicepanel.ConfigProvider
import net.renvezo.galaxyservicepanel.DiagnosticDocument
import net.renvezo.galaxyservicepanel.FrameworkServiceConnection
import net.renvezo.galaxyservicepanel.PanelView
import net.renvezo.galaxyservicepanel.R
import net.renvezo.galaxyservicepanel.compat.GenerationStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The hook side's start: Service Mode with the module loaded, on the lines of an input file
 * (-Dlines=FILE; examples/service-mode.txt by default). Prints what the panel shows.
 */
@RunWith(RobolectricTestRunner::class)
// The module app is started below, after Service Mode is installed, as on a phone that boots with both.
@Config(application = Application::class)
class ServiceModeStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The path comes from the "lines" system property, so a run can pick any input file
        // without a code change.
        val input = File(System.getProperty("lines") ?: "examples/service-mode.txt")
        // Service Mode's stand-in at version 36, which DexKitConfig.KNOWN_VERSIONS does not list.
        XposedFramework.install(app, File("target/service-mode.apk").absolutePath, 36)
        // The module app starts as ModuleApplication.onCreate does.
        FrameworkServiceConnection.register(app)
        // This is a var because reload replaces it with a new entry instance that carries the old
        // one's saved state.
        var entry = XposedFramework.load(app)
        println("== Hooks installed before DexKit discovery: ${HookDispatcher.handles().size}")
        printBindings(app)
        // Idling runs everything queued on the main looper, so hooks installed by posted work
        // appear in the second count.
        shadowOf(Looper.getMainLooper()).idle()
        println("== Hooks installed after DexKit discovery: ${HookDispatcher.handles().size}")
        XposedFramework.bindService()
        // pages splits the file at "== K" lines, with the lines before the first such line under
        // the "" key. open hands the pages to ServiceModeApp and drives the activity through
        // setup.
        val screen = XposedFramework.open(XposedFramework.pages(input.readLines()))
        print("Service Mode opened on $input", screen.get(), app)
        // With no panel, print has already said so and there is nothing left to tap or reload
        // against.
        val panel = panel(screen.get()) ?: return
        // Only rows built from "[key] title" lines carry a non-empty menuKey, so this finds the
        // first menu entry. It is null when the page has none.
        val menu = (0 until panel.adapter.count).firstOrNull { (panel.adapter.getItem(it) as DiagnosticDocument.Row).menuKey().isNotEmpty() }
        if (menu != null) {
            panel.performItemClick(null, menu, panel.adapter.getItemId(menu))
            print("Menu row $menu tapped", screen.get(), app)
        }
        // reload fails through check when the old entry refuses onHotReloading. The new entry gets
        // the saved state and the current hook handles.
        entry = XposedFramework.reload(entry)
        // Pausing and then resuming makes the reloaded code meet an activity that was created
        // before it.
        screen.pause().resume()
        print("Hot reload, Service Mode paused and resumed", screen.get(), app)
        // "GalaxyServicePanel" is PanelController's log tag, so its warnings and failures appear
        // here.
        ShadowLog.getLogs().filter { it.tag == "OneUIModsBinder" || it.tag == "GalaxyServicePanel" }
            .forEach { println("log ${it.tag}: ${it.msg}") }
    }

    // Waits for DexKitProvider's discovery, then prints its status call and the bindings it publishes.
    private fun printBindings(app: Application) {
        val uri = Uri.parse("content://${app.packageName}.dexkit/ready")
        var status = app.contentResolver.call(uri, "status", null, null)!!
        // The loop polls every 50 ms and leaves only once the provider reports "idle". Any other
        // state keeps it waiting.
        while (status.getString("state") != "idle") {
            Thread.sleep(50)
            status = app.contentResolver.call(uri, "status", null, null)!!
        }
        // Keys are sorted so the status line prints in the same order on every run.
        println("== DexKit status: " + status.keySet().sorted().joinToString(", ") { "$it=${status.get(it)}" })
        val bindings = app.contentResolver.call(uri, "bindings", app.packageName, null)!!
        // The "snapshot" bytes hold an encoded binding set, which is printed one key and value per
        // line.
        GenerationStore.decode(bindings.getByteArray("snapshot")!!).bindings.forEach { (key, value) -> println("  $key -> $value") }
    }

    /**
     * The result is null whenever no PanelView was laid over the screen, for example when the
     * module is disabled, blocked or unsupported.
     */
    private fun panel(activity: Activity): ListView? = activity.findViewById(R.id.panel_list)

    private fun print(title: String, activity: Activity, app: Application) {
        println("== $title")
        val list = panel(activity)
        if (list == null) {
            println("no panel: Service Mode's own screen")
        } else {
            // The header is read as the first child of the list's parent, which requires the list
            // to sit directly inside PanelView.
            println(((list.parent as PanelView).getChildAt(0) as TextView).text)
            for (index in 0 until list.adapter.count) {
                val row = list.adapter.getItem(index) as DiagnosticDocument.Row
                val values = row.values().joinToString("  ") { "${it.label()}=${it.text()}" }
                // Each row prints as its section, an optional "[key]", its text, and then
                // label=value pairs after an arrow, for example "LTE BAND: 3" gives "LTE BAND: 3
                // ->  BAND=3".
                println("  ${row.section()} ${if (row.menuKey().isEmpty()) "" else "[${row.menuKey()}] "}${row.text()}${if (values.isEmpty()) "" else "  ->  $values"}")
            }
        }
        // Prints the last state written to the module's settings, or "none" if nothing was ever
        // recorded.
        println("state recorded: ${ConfigProvider.settings(app).getString("state", "none")}")
    }
}
