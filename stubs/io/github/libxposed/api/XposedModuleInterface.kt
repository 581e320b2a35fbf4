// Stand-in for the Xposed framework's module API (io.github.libxposed:api), which no registry
// serves: the callbacks and parameters this module uses.
package io.github.libxposed.api

interface XposedModuleInterface {
    class PackageReadyParam(val packageName: String, val classLoader: ClassLoader)

    class HotReloadingParam {
        var savedInstanceState: Any? = null
    }

    class HotReloadedParam(
        val savedInstanceState: Any?,
        val processName: String,
        val oldHookHandles: List<XposedInterface.HookHandle>,
    )

    fun onPackageReady(param: PackageReadyParam) = Unit

    fun onHotReloading(param: HotReloadingParam): Boolean = false

    fun onHotReloaded(param: HotReloadedParam) = Unit
}
