// Stand-in for the Xposed framework's service library (io.github.libxposed:service), which no
// registry serves: listeners hear of the framework service when it binds and when it dies.
package io.github.libxposed.service

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)
        fun onServiceDied(service: XposedService)
    }

    private val listeners = mutableListOf<OnServiceListener>()
    private var bound: XposedService? = null

    /** A listener registered after the service bound hears of it at once. */
    @Synchronized
    fun registerListener(listener: OnServiceListener) {
        listeners += listener
        bound?.let(listener::onServiceBind)
    }

    /** The framework's side: its service binds to the module. */
    @Synchronized
    fun bind(service: XposedService) {
        bound = service
        listeners.forEach { it.onServiceBind(service) }
    }

    /** The framework's side: its service died. */
    @Synchronized
    fun died(service: XposedService) {
        if (bound === service) bound = null
        listeners.forEach { it.onServiceDied(service) }
    }
}
