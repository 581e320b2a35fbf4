// Stand-in for Samsung's Service Mode app (com.sec.android.RilServiceModeApp), a host program
// that cannot be had here: a plain Activity that shows Service Mode's lines in a list, where
// tapping a menu line "[K] TITLE" opens page K. Its pages are input that the example or a test
// gives (the modem behind the real app is a device). Its lifecycle goes through the Xposed
// stand-in's HookDispatcher, so the module's hooks run around it.
package com.sec.android.RilServiceModeApp

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import io.github.libxposed.api.HookDispatcher

class ServiceModeApp : Activity() {
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        dispatch("onCreate", savedInstanceState) {
            super.onCreate(savedInstanceState)
            adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList(pages[""].orEmpty()))
            setContentView(ListView(this).apply {
                adapter = this@ServiceModeApp.adapter
                setOnItemClickListener { _, _, position, _ ->
                    val key = Regex("\\s*\\[(\\w+)].*").matchEntire(this@ServiceModeApp.adapter.getItem(position)!!)
                    pages[key?.groupValues?.get(1)]?.let(::show)
                }
            })
        }
    }

    override fun onResume() = dispatch("onResume") { super.onResume() }

    override fun onPause() = dispatch("onPause") { super.onPause() }

    override fun onDestroy() = dispatch("onDestroy") { super.onDestroy() }

    /** Shows new lines, as Service Mode does when the modem sends a screen. */
    fun show(lines: List<String>) {
        adapter.clear()
        adapter.addAll(lines)
    }

    private fun dispatch(name: String, vararg args: Any?, original: () -> Unit) {
        val types = if (args.isEmpty()) emptyArray() else arrayOf(Bundle::class.java)
        HookDispatcher.dispatch(ServiceModeApp::class.java.getDeclaredMethod(name, *types), this, args.toList(), original)
    }

    companion object {
        /** Lines per page: "" is the first page, and "K" the page that "[K] ..." opens. */
        @JvmStatic
        var pages: Map<String, List<String>> = emptyMap()
    }
}
