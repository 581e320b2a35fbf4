package net.renvezo.galaxyservicepanel.example

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import com.sec.android.RilServiceModeApp.ServiceModeApp
import io.github.libxposed.api.HookDispatcher
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The Xposed framework's part, and no more: installs Service Mode, loads the module's entry into
 * it, hands it Service Mode's class loader and context, binds the framework service, and opens
 * Service Mode.
 */
object XposedFramework {
    private fun list(name: String): List<String> =
        javaClass.classLoader!!.getResourceAsStream("META-INF/xposed/$name")!!.bufferedReader()
            .readLines().map(String::trim).filter(String::isNotEmpty)

    val scope: String get() = list("scope.list").single()

    /** Installs Service Mode under this process's uid, as the package the module hooks. */
    fun install(app: Application, sourceDir: String? = null, version: Long = 36) {
        val info = ApplicationInfo().apply {
            packageName = scope
            uid = Process.myUid()
            this.sourceDir = sourceDir
            publicSourceDir = sourceDir
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = scope
            applicationInfo = info
            longVersionCode = version
            lastUpdateTime = System.currentTimeMillis()
        })
    }

    /** Loads the entry class that java_init.list names into Service Mode's process. */
    fun load(app: Application): XposedModule {
        val entry = Class.forName(list("java_init.list").single()).getDeclaredConstructor()
            .newInstance() as XposedModule
        entry.onPackageReady(XposedModuleInterface.PackageReadyParam(scope, ServiceModeApp::class.java.classLoader!!))
        // Service Mode's Application attaches its base context: the bootstrap hook sees it.
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        HookDispatcher.dispatch(attach, app, listOf(app.createPackageContext(scope, 0))) { null }
        shadowOf(Looper.getMainLooper()).idle()
        return entry
    }

    fun bindService() = XposedServiceHelper.bind(XposedService(100, "Stand-in framework", 1))

    /** A hot reload: the old entry saves its state, a new one takes over with the old hooks. */
    fun reload(old: XposedModule): XposedModule {
        val saving = XposedModuleInterface.HotReloadingParam()
        check(old.onHotReloading(saving)) { "Reload refused" }
        val entry = old.javaClass.getDeclaredConstructor().newInstance()
        entry.onHotReloaded(
            XposedModuleInterface.HotReloadedParam(saving.savedInstanceState, Application.getProcessName(), HookDispatcher.handles()),
        )
        shadowOf(Looper.getMainLooper()).idle()
        return entry
    }

    /** Opens Service Mode on the given pages of lines. */
    fun open(pages: Map<String, List<String>>): ActivityController<ServiceModeApp> {
        ServiceModeApp.pages = pages
        return Robolectric.buildActivity(ServiceModeApp::class.java).setup()
    }

    /** Pages from an input file: lines up to the first "== K" line are the first page. */
    fun pages(lines: List<String>): Map<String, List<String>> {
        val pages = linkedMapOf("" to mutableListOf<String>())
        var current = pages.getValue("")
        for (line in lines) {
            val page = Regex("== (\\w+)").matchEntire(line.trim())
            if (page != null) current = mutableListOf<String>().also { pages[page.groupValues[1]] = it } else current += line
        }
        return pages
    }
}
