/*
 * Registers this application with FrameworkServiceConnection as soon as the process's application
 * object is created.
 */
package net.renvezo.galaxyservicepanel

import android.app.Application

class ModuleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FrameworkServiceConnection.register(this)
    }
}
