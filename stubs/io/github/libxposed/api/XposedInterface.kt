// Stand-in for the Xposed framework's module API (io.github.libxposed:api), which no registry
// serves: only the members this module calls. Hooks really intercept: a call that the framework
// side dispatches through HookDispatcher runs the method's interceptors around the original.
package io.github.libxposed.api

import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

interface XposedInterface {
    interface HookHandle {
        fun unhook()
    }

    interface Chain {
        val thisObject: Any?
        val args: List<Any?>
        fun proceed(): Any?
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    class HookBuilder internal constructor(private val method: Method) {
        private var id: String? = null

        fun setId(id: String): HookBuilder = apply { this.id = id }

        fun intercept(hooker: Hooker): HookHandle = HookDispatcher.register(method, hooker)
    }

    fun hook(method: Method): HookBuilder = HookBuilder(method)

    fun log(priority: Int, tag: String, message: String)
}

/**
 * The framework's side of hooking: holds the interceptors per method and runs them around an
 * original call.
 */
object HookDispatcher {
    private class Entry(val method: Method, val hooker: XposedInterface.Hooker) : XposedInterface.HookHandle {
        override fun unhook() {
            entries.remove(this)
        }
    }

    private val entries = CopyOnWriteArrayList<Entry>()

    internal fun register(method: Method, hooker: XposedInterface.Hooker): XposedInterface.HookHandle =
        Entry(method, hooker).also { entries += it }

    /** Every hook that is installed now, as the framework hands them to a reloaded module. */
    fun handles(): List<XposedInterface.HookHandle> = entries.toList()

    /**
     * Calls [original] for [method] on [thisObject], through the method's interceptors, the first
     * installed outermost.
     */
    fun dispatch(method: Method, thisObject: Any?, args: List<Any?>, original: () -> Any?): Any? {
        val hookers = entries.filter { it.method == method }.map { it.hooker }
        fun proceed(index: Int): Any? =
            if (index == hookers.size) original() else hookers[index].intercept(object : XposedInterface.Chain {
                override val thisObject = thisObject
                override val args = args
                override fun proceed() = proceed(index + 1)
            })
        return proceed(0)
    }
}
