/*
 * Builds a context whose resources, assets and class loader come from this package. It also
 * creates and caches its own theme and layout inflater, so layouts inflated through it resolve
 * against module resources while other system services come from the host.
 */
package net.renvezo.galaxyservicepanel

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.LayoutInflater

// Wraps a host context while serving this module's own resources, theme and inflater.
class ModuleUiContext(host: Context) : ContextThemeWrapper(host, R.style.AppTheme) {
    /**
     * CONTEXT_IGNORE_SECURITY lets any host load this package's resources; createPackageContext
     * throws NameNotFoundException if the package is absent.
     */
    private val resources: Resources =
        host.createPackageContext("net.renvezo.galaxyservicepanel", Context.CONTEXT_IGNORE_SECURITY).resources
    private var theme: Resources.Theme? = null
    private var inflater: LayoutInflater? = null

    /**
     * The theme is built from the module resources, not the host's, and is created once on first
     * use.
     */
    override fun getTheme(): Resources.Theme = theme ?: resources.newTheme().also {
        it.applyStyle(R.style.AppTheme, true)
        theme = it
    }

    /**
     * The style is layered onto the existing theme rather than replacing it.
     */
    override fun setTheme(resource: Int) {
        getTheme().applyStyle(resource, true)
    }

    override fun getResources(): Resources = resources
    override fun getAssets(): AssetManager = resources.assets
    override fun getClassLoader(): ClassLoader? = ModuleUiContext::class.java.classLoader

    override fun getSystemService(name: String): Any? {
        if (name == Context.LAYOUT_INFLATER_SERVICE) {
            // Cloning into this context makes inflated views take this context's resources and
            // theme.
            return inflater ?: LayoutInflater.from(baseContext).cloneInContext(this).also {
                inflater = it
            }
        }
        return super.getSystemService(name)
    }
}
