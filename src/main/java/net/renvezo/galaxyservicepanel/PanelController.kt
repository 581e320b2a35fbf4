/*
 * Puts a PanelView over Service Mode's stock list and keeps it in step with that list and with the
 * module's settings. created reads the settings from ConfigProvider, arms PhoneGuard, finds the
 * stock list and adds the panel, then watches the settings for changes. resumed attaches an
 * observer on the stock adapter and paused detaches it. destroyed and retire remove the panel,
 * unregister the observers and disarm the guard. Each step reports a state string through
 * ConfigProvider's "status" call.
 */
package net.renvezo.galaxyservicepanel

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView

import com.google.android.material.button.MaterialButton

import java.util.Collections
import java.util.WeakHashMap
import java.util.function.Consumer
import java.util.function.IntConsumer

/**
 * Lays PanelView over Service Mode's screen and keeps it live. Driven by HookEntry's lifecycle
 * hooks on Service Mode's main thread.
 */
object PanelController {
    private const val TAG = "GalaxyServicePanel"

    /**
     * nonce is passed to PhoneGuard.arm, which can refuse the screen.
     */
    private class Settings(val enabled: Boolean, val font: Int, val nonce: Long)

    private class Screen(val activity: Activity, val guard: PhoneGuard) {
        var stock: ListView? = null
        var panel: PanelView? = null
        var font = 14
        /**
         * The state starts empty, so the first refresh always reports either "waiting" or
         * "active".
         */
        var state = ""
        var settings: ContentObserver? = null
        var lines: DataSetObserver? = null
    }

    /**
     * Screens stay in this map until destroyed or retire removes them. The insertion order decides
     * the order in which retire undoes them.
     */
    private val screens = LinkedHashMap<Activity, Screen>()
    // Every activity created() has seen, shown or not, so it is set up only once.
    private val handled = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    fun created(activity: Activity) {
        if (!handled.add(activity)) return
        // The module app is unreachable: the stock screen stays.
        val settings = read(activity) ?: return
        // A disabled or blocked activity stays in handled, so later resumes do not retry the
        // setup.
        if (!settings.enabled) {
            report(activity, "disabled")
            return
        }
        val guard = PhoneGuard(activity)
        if (!guard.arm(settings.nonce)) {
            report(activity, "blocked")
            return
        }
        // The screen is stored before the stock-list check. An unsupported screen therefore stays
        // with a null stock, resumed returns early for it, and destroyed still disarms its guard.
        val screen = Screen(activity, guard)
        screens[activity] = screen
        val stock = stockList(activity.findViewById(android.R.id.content))
        if (stock == null) {
            report(activity, "unsupported")
            return
        }
        screen.stock = stock
        screen.font = settings.font
        show(screen)
        screen.settings = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = apply(screen)
        }.also {
            // Passing false means only the ConfigProvider URI itself triggers apply, not URIs
            // below it.
            activity.contentResolver.registerContentObserver(ConfigProvider.URI, false, it)
        }
    }

    fun resumed(activity: Activity) {
        // After a hot reload the new hooks meet an activity created before them.
        if (activity !in handled) created(activity)
        val screen = screens[activity] ?: return
        val stock = screen.stock ?: return
        // This returns when no panel is showing or when an observer is already attached, so
        // repeated resumes register only one observer.
        if (screen.panel == null || screen.lines != null) return
        screen.lines = object : DataSetObserver() {
            override fun onChanged() = refresh(screen)
            override fun onInvalidated() = refresh(screen)
        }.also { stock.adapter?.registerDataSetObserver(it) }
        // An immediate refresh picks up lines that changed while no observer was attached.
        refresh(screen)
    }

    fun paused(activity: Activity) {
        // Only the line observer stops, while the settings observer keeps running through the
        // pause.
        screens[activity]?.let(::stopListening)
    }

    fun destroyed(activity: Activity?) {
        handled.remove(activity)
        val screen = screens.remove(activity) ?: return
        undo(screen)
    }

    /**
     * True while every panel this controller added is still where it put it, so retire() can take
     * each one away.
     */
    fun canRetire(): Boolean = screens.values.all { it.panel == null || it.panel?.parent != null }

    fun retire() {
        // Clearing handled as well lets activities seen after this start fresh in created.
        screens.values.forEach(::undo)
        screens.clear()
        handled.clear()
    }

    private fun read(context: Context): Settings? = try {
        // The first row supplies the settings. A query with no row, or one that returns null,
        // gives null, and use closes the cursor.
        context.contentResolver.query(ConfigProvider.URI, null, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            Settings(
                cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("font")),
                cursor.getLong(cursor.getColumnIndexOrThrow("nonce")),
            )
        }
    } catch (error: RuntimeException) {
        Log.w(TAG, "Module settings unavailable", error)
        null
    }

    private fun report(context: Context, state: String) {
        try {
            // A status that fails to send is only logged, so reporting never stops the panel.
            context.contentResolver.call(
                ConfigProvider.URI,
                "status",
                null,
                Bundle().apply { putString("state", state) },
            )
        } catch (error: RuntimeException) {
            Log.w(TAG, "Status $state not recorded", error)
        }
    }

    /**
     * The stock screen's lines: the first list under the content view whose rows are text.
     */
    private fun stockList(view: View?): ListView? {
        // The search is depth first. A ListView counts when its adapter is empty or its first item
        // is text, while a list with a null adapter never counts.
        if (view is ListView &&
            view.adapter?.let { it.isEmpty || it.getItem(0) is CharSequence } == true
        ) return view
        // The module's own PanelView is not searched, so the panel's list is never taken as the
        // stock list.
        if (view !is ViewGroup || view is PanelView) return null
        for (index in 0 until view.childCount) {
            stockList(view.getChildAt(index))?.let { return it }
        }
        return null
    }

    private fun lines(stock: ListView): List<String> {
        val adapter = stock.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun show(screen: Screen) {
        val activity = screen.activity
        val stock = screen.stock ?: return
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val panel = PanelView(
            ModuleUiContext(activity),
            IntConsumer { index -> select(stock, index) },
            Consumer { error -> fail(screen, error) },
        )
        panel.addView(MaterialButton(panel.context).apply {
            setText(R.string.show_stock)
            setOnClickListener { showStock(screen) }
        })
        // The stock views stay in place underneath and keep working.
        content.addView(panel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        screen.panel = panel
        refresh(screen)
    }

    private fun refresh(screen: Screen) {
        val panel = screen.panel ?: return
        val lines = lines(screen.stock ?: return)
        try {
            panel.update(lines, screen.font)
        } catch (error: RuntimeException) {
            fail(screen, error)
            return
        }
        // An empty stock list means Service Mode has not filled its lines yet. The state is
        // reported only when it changes, for example once on the move from "waiting" to "active".
        val state = if (lines.isEmpty()) "waiting" else "active"
        if (state != screen.state) {
            screen.state = state
            report(screen.activity, state)
        }
    }

    // Performs the same selection on the stock list, so Service Mode navigates as if its own row
    // was tapped.
    private fun select(stock: ListView, index: Int) {
        val adapter = stock.adapter ?: return
        if (index !in 0 until adapter.count) return
        // The row view is null when the row is scrolled off the screen, and the click is still
        // performed with that index and id.
        stock.performItemClick(
            stock.getChildAt(index - stock.firstVisiblePosition),
            index,
            adapter.getItemId(index),
        )
    }

    private fun fail(screen: Screen, error: Throwable) {
        Log.e(TAG, "Panel failed; showing Service Mode's own screen", error)
        // The settings observer stays registered. apply then finds no panel and refresh returns,
        // so a failed panel does not come back on this screen.
        removePanel(screen)
        report(screen.activity, "unsupported")
    }

    private fun showStock(screen: Screen) {
        removePanel(screen)
        try {
            // The disable call stores the choice. If the provider then notifies, apply finds the
            // panel already gone and does not report again.
            screen.activity.contentResolver.call(ConfigProvider.URI, "disable", null, null)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Module settings unavailable", error)
        }
        report(screen.activity, "disabled")
    }

    // Settings apply live: a new font updates the panel, and disabling removes it.
    private fun apply(screen: Screen) {
        val settings = read(screen.activity) ?: return
        if (!settings.enabled) {
            if (screen.panel != null) {
                removePanel(screen)
                report(screen.activity, "disabled")
            }
            return
        }
        screen.font = settings.font
        refresh(screen)
    }

    private fun stopListening(screen: Screen) {
        screen.lines?.let { screen.stock?.adapter?.unregisterDataSetObserver(it) }
        screen.lines = null
    }

    private fun removePanel(screen: Screen) {
        stopListening(screen)
        // The parent is already null when the panel was detached elsewhere, and then nothing is
        // removed.
        screen.panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
        screen.panel = null
    }

    private fun undo(screen: Screen) {
        removePanel(screen)
        screen.settings?.let { screen.activity.contentResolver.unregisterContentObserver(it) }
        screen.settings = null
        // The guard is disarmed last, after the panel and both observers are gone.
        screen.guard.disarm()
    }
}
