// Stand-in for the Xposed framework's module API (io.github.libxposed:api), which no registry
// serves: the base class of a module's entry, with the framework's log going to android.util.Log.
package io.github.libxposed.api

import android.util.Log

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    override fun log(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }
}
