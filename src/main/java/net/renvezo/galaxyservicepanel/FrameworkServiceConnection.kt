/*
 * Registers a listener with the libxposed service helper that logs when the framework service
 * binds or dies. Every register() call configures DexSymbols, but the listener is added only on
 * the first call. Metadata is read on bind using a daemon serial worker rather than the callback
 * thread.
 */
package net.renvezo.galaxyservicepanel

import android.content.Context
import android.util.Log
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.atomic.AtomicBoolean
import net.renvezo.galaxyservicepanel.compat.DexSymbols

object FrameworkServiceConnection {
    private const val TAG = "OneUIModsBinder"
    private val registered = AtomicBoolean()
    /**
     * Created on the first bind only. Its single daemon thread does not keep the process alive and
     * exits after 30 s idle.
     */
    private val worker by lazy {
        BackgroundExecutors.serial("XposedServiceMetadata", true)
    }

    fun register(context: Context) {
        DexSymbols.configure(context)
        // compareAndSet ensures only one caller registers the listener, even when calls run
        // concurrently.
        if (!registered.compareAndSet(false, true)) {
            return
        }
        val packageName = context.packageName
        XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(service: XposedService) {
                worker.execute {
                    try {
                        Log.i(
                            TAG,
                            "CONNECTED $packageName api=${service.apiVersion} " +
                                "framework=${service.frameworkName} " +
                                "version=${service.frameworkVersionCode}"
                        )
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "METADATA_UNAVAILABLE $packageName", e)
                    }
                }
            }

            override fun onServiceDied(service: XposedService) {
                Log.w(TAG, "DISCONNECTED $packageName")
            }
        })
    }
}
