/*
 * Adds a panel to Samsung's Service Mode activity by hooking its lifecycle inside the Service Mode
 * process. When a matching package loads, it waits for an application context and resolves it to a
 * Service Mode context. It then runs the setup through FirstUnlockGate and DexSymbols preparation
 * before hooking onCreate, onResume, onPause and onDestroy, which forward to PanelController.
 * During a hot reload, the old instance packs context, loader and process name into the saved
 * state and sets `retired` so its hooks go quiet. The new instance checks that state, unhooks the
 * old handles and installs again.
 */
package net.renvezo.galaxyservicepanel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import net.renvezo.galaxyservicepanel.compat.DexSymbols
import net.renvezo.galaxyservicepanel.compat.compatibleDeclaredMethod
import net.renvezo.galaxyservicepanel.startup.FirstUnlockGate

class HookEntry : XposedModule() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Weakly keyed so a seen class loader can still be collected; `add` returning false is what
     * stops a second setup for the same loader.
     */
    private val installed: MutableSet<ClassLoader> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    private val firstUnlock = FirstUnlockGate()

    /**
     * Read inside hook callbacks and deferred callbacks; once true, this instance forwards nothing
     * and starts nothing.
     */
    @Volatile
    private var retired = false
    /**
     * host and hostLoader are set only after installActivity succeeds, and onHotReloading uses
     * them to pick its branch.
     */
    private var host: Context? = null
    private var hostLoader: ClassLoader? = null
    /**
     * Holds a saved state whose reinstall is still pending; callbacks compare it by identity so a
     * newer reload makes an older one a no-op.
     */
    private var reconnectState: Array<*>? = null

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        if (param.packageName != SERVICE_MODE_PACKAGE || HookProfile.current() == null) {
            return
        }
        if (!installed.add(param.classLoader)) return
        val loader = param.classLoader
        val installedBootstrap = AtomicBoolean()
        val bootstrapHook = AtomicReference<XposedInterface.HookHandle?>()
        // Can be reached from up to three places; the early check plus compareAndSet lets only the
        // first context that resolves to Service Mode proceed, while a context that resolves to
        // null leaves the flag clear for a later try.
        fun start(context: Context) {
            if (retired || installedBootstrap.get()) return
            val target = serviceModeContext(context) ?: return
            if (!installedBootstrap.compareAndSet(false, true)) return
            bootstrapHook.getAndSet(null)?.unhook()
            firstUnlock.run(target) {
                DexSymbols.whenPrepared(target) {
                    if (!retired && installActivity(loader)) {
                        host = target
                        hostLoader = loader
                    }
                }
            }
        }
        // If an Application already exists, setup starts at once and the attach hook is never
        // installed.
        currentApplication()?.let(::start)
        if (installedBootstrap.get()) return
        // The application is not available yet; wait for it to attach its base context.
        val method = Application::class.java.getDeclaredMethod(
            "attach",
            Context::class.java,
        )
        // The base context passed to attach goes to start only after the original attach has run.
        val hook = hook(method)
            .setId("service-panel-bootstrap")
            .intercept { chain ->
                chain.proceed().also {
                    (chain.args[0] as? Context)?.let(::start)
                }
            }
        bootstrapHook.set(hook)
        // Re-checks in case the application attached between the first check and the hook being
        // stored. In that window start found no handle to remove, so it is removed here instead.
        currentApplication()?.let(::start)
        if (installedBootstrap.get()) bootstrapHook.getAndSet(null)?.unhook()
    }

    /**
     * Reflective lookup of a hidden API; any failure yields null.
     */
    private fun currentApplication(): Application? =
        runCatching {
            Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as? Application
        }.getOrNull()

    /**
     * Returns the Service Mode context only when the uid matches this process. Service Mode itself
     * passes through, com.android.phone gets a package context, and any other package gives null.
     */
    private fun serviceModeContext(context: Context): Context? {
        val target = when (context.packageName) {
            SERVICE_MODE_PACKAGE -> context
            "com.android.phone" -> try {
                context.createPackageContext(SERVICE_MODE_PACKAGE, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                return null
            } catch (e: SecurityException) {
                return null
            }
            else -> return null
        }
        return target.takeIf {
            it.packageName == SERVICE_MODE_PACKAGE &&
                it.applicationInfo.uid == Process.myUid()
        }
    }

    /**
     * Returning false refuses the reload. With hooks installed, it waits for
     * PanelController.canRetire and saves [context, loader, process name]. Without hooks but with
     * a pending reconnect, it passes the earlier saved array on unchanged.
     */
    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean =
        MainThreadReload.run(main) {
            val target = host
            val loader = hostLoader
            if (target != null && loader != null) {
                if (!PanelController.canRetire()) return@run false
                // The index order here must match what onHotReloaded reads: 0 context, 1 loader, 2
                // process name.
                param.savedInstanceState =
                    arrayOf<Any?>(target, loader, Application.getProcessName())
                retired = true
                DexSymbols.detachObserver()
                PanelController.retire()
                true
            } else {
                val saved = reconnectState ?: return@run false
                param.savedInstanceState = saved
                reconnectState = null
                retired = true
                // Drops every pending message on the main-thread handler.
                main.removeCallbacksAndMessages(null)
                DexSymbols.detachObserver()
                true
            }
        }

    /**
     * Any missing or mistyped slot, or a different process name, ends here without installing.
     */
    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        val state = param.savedInstanceState as? Array<*> ?: return
        val context = state.getOrNull(0) as? Context ?: return
        val target = serviceModeContext(context) ?: return
        val loader = state.getOrNull(1) as? ClassLoader ?: return
        if (state.getOrNull(2) != param.processName) return
        val accepted = MainThreadReload.run(main) {
            reconnectState = state
            // The previous instance's hooks are removed before the new ones are installed, so each
            // lifecycle call is forwarded once.
            param.oldHookHandles.forEach { it.unhook() }
            DexSymbols.whenPrepared(target, true) {
                // Skips the install if a later reload has replaced reconnectState, or if
                // installActivity fails.
                if (reconnectState !== state || !installActivity(loader)) return@whenPrepared
                host = target
                hostLoader = loader
                reconnectState = null
                log(
                    Log.INFO,
                    "GalaxyServicePanel",
                    "ONEUI_MODS_HOT_RELOAD package=net.renvezo.galaxyservicepanel " +
                        "version=14 pid=${Process.myPid()}",
                )
            }
            true
        }
        // The reload fails loudly when the main-thread work could not run.
        if (!accepted) {
            throw IllegalStateException("Service Mode main thread was unavailable")
        }
    }

    /**
     * All-or-nothing: the class must be an Activity defined by this loader, and each lifecycle
     * method must be non-static and void. Any failure, including one while hooking, unhooks what
     * was already hooked and returns false.
     */
    private fun installActivity(loader: ClassLoader): Boolean {
        val handles = mutableListOf<XposedInterface.HookHandle>()
        return try {
            val activityClass = DexSymbols.findClass(
                "com.sec.android.RilServiceModeApp.ServiceModeApp",
                false,
                loader,
            )
            check(
                Activity::class.java.isAssignableFrom(activityClass) &&
                    activityClass.classLoader === loader
            )
            fun lifecycle(name: String, vararg parameters: Class<*>) =
                activityClass.compatibleDeclaredMethod(name, *parameters).also {
                    check(!Modifier.isStatic(it.modifiers) && it.returnType == Void.TYPE)
                }

            val onCreate = lifecycle("onCreate", Bundle::class.java)
            val onResume = lifecycle("onResume")
            val onPause = lifecycle("onPause")
            val onDestroy = lifecycle("onDestroy")
            // onCreate, onResume and onPause notify the controller after the original method
            // returns.
            handles += hook(onCreate)
                .setId("service-panel-create")
                .intercept { chain ->
                    chain.proceed().also {
                        if (!retired) PanelController.created(chain.thisObject as Activity)
                    }
                }
            handles += hook(onResume)
                .setId("service-panel-resume")
                .intercept { chain ->
                    chain.proceed().also {
                        if (!retired) PanelController.resumed(chain.thisObject as Activity)
                    }
                }
            handles += hook(onPause)
                .setId("service-panel-pause")
                .intercept { chain ->
                    chain.proceed().also {
                        if (!retired) PanelController.paused(chain.thisObject as Activity)
                    }
                }
            // onDestroy notifies before the original runs, so the controller sees the activity
            // ahead of its teardown.
            handles += hook(onDestroy)
                .setId("service-panel-destroy")
                .intercept { chain ->
                    if (!retired) PanelController.destroyed(chain.thisObject as Activity?)
                    chain.proceed()
                }
            log(
                Log.INFO,
                "GalaxyServicePanel",
                "Service Mode presentation hooks ready: ${HookProfile.current()!!.name()}",
            )
            true
        } catch (error: Throwable) {
            handles.forEach { it.unhook() }
            log(
                Log.ERROR,
                "GalaxyServicePanel",
                "Unsupported Service Mode layout: ${error.javaClass.simpleName}",
            )
            false
        }
    }

    private companion object {
        const val SERVICE_MODE_PACKAGE = "com.sec.android.RilServiceModeApp"
    }
}
