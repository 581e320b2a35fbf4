package net.renvezo.galaxyservicepanel.compat

import java.lang.reflect.Method

/**
 * The declared method, under the name the DexKit bindings give it in an updated build.
 */
fun Class<*>.compatibleDeclaredMethod(name: String, vararg parameters: Class<*>): Method =
    DexSymbols.declaredMethod(this, name, *parameters)
