package net.renvezo.galaxyservicepanel.compat

import android.content.Context

internal object DexRuntimeCache {
    /**
     * Called once per process by DexSymbols.configure. Nothing is read from a runtime cache yet,
     * so there is nothing to set up.
     */
    @Suppress("UNUSED_PARAMETER")
    fun configure(context: Context) = Unit

    /**
     * Writes a list into a flat binding map as "<key>.count" and "<key>.<index>", the form
     * DexSymbols reads back.
     */
    fun putList(flat: MutableMap<String, String?>, key: String, values: List<String>) {
        flat["$key.count"] = values.size.toString()
        values.forEachIndexed { index, value -> flat["$key.$index"] = value }
    }
}
