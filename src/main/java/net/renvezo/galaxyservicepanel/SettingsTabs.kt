/*
 * Builds a tabbed settings screen: the constructor puts a TabLayout above a FrameLayout that takes
 * the remaining height of root, and each page call adds a padded vertical layout inside its own
 * NestedScrollView plus one tab. Selecting a tab shows its page and hides every other. save writes
 * the selected tab and each page's scroll offset to a Bundle, and the saved Bundle feeds them
 * back. Pages must be added in the same order each time, since offsets are keyed by index, and
 * restore belongs after the last page, because it clamps against the page count.
 */
package net.renvezo.galaxyservicepanel

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView

import com.google.android.material.tabs.TabLayout

/**
 * Groups the settings pages into tabs. Each page keeps its own scroll offset,
 * which is restored from the saved state.
 */
internal class SettingsTabs(
    private val context: Context,
    root: LinearLayout,
    private val saved: Bundle?,
) {
    val tabs: TabLayout = TabLayout(context).apply {
        id = R.id.settings_tabs
        tabMode = TabLayout.MODE_AUTO
        isTabIndicatorFullWidth = false
    }
    /**
     * Indexed in parallel with pendingScrolls by page number.
     */
    private val pages = java.util.ArrayList<NestedScrollView>()
    // Saved offsets are consumed once.
    internal val pendingScrolls = java.util.ArrayList<Int?>()

    private val content = FrameLayout(context)

    init {
        root.addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // The selected tab decides which page is visible.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
    }

    fun page(title: Int): LinearLayout {
        val index = pages.size
        val scroll = NestedScrollView(context).apply { isFillViewport = true }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp in pixels; at density 2.75 this is 55.
            val margin = Math.round(20 * context.resources.displayMetrics.density)
            setPadding(margin, margin, margin, margin)
        }
        scroll.addView(layout)
        pages.add(scroll)
        val savedScroll = saved?.getInt("page_scroll_$index", 0) ?: 0
        // Only positive offsets still need restoring.
        pendingScrolls.add(savedScroll.takeIf { it > 0 })
        content.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The first page starts visible before any tab is selected.
        scroll.visibility = if (index == 0) View.VISIBLE else View.GONE
        tabs.addTab(tabs.newTab().setText(title))

        if (savedScroll > 0) {
            scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // A GONE page has no height, so scrolling it would be lost; the listener waits
                    // until the page is shown.
                    if (scroll.visibility != View.VISIBLE || scroll.height == 0) return
                    // Scroll only once the page is shown and laid out.
                    scroll.scrollTo(0, savedScroll)
                    // Clearing the entry makes save read the live scrollY from now on.
                    pendingScrolls[index] = null
                    scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
        return layout
    }

    fun restore() {
        // A saved index of 5 with 3 pages becomes 2; with no pages it becomes 0 and getTabAt
        // returns null.
        val index = (saved?.getInt("selected_tab", 0) ?: 0)
            .coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        tabs.getTabAt(index)?.select()
    }

    fun save(out: Bundle) {
        // selectedTabPosition is -1 when no tab is selected, stored as 0.
        val selected = tabs.selectedTabPosition.coerceAtLeast(0)
        out.putInt("selected_tab", selected)
        for (index in pages.indices) {
            out.putInt(
                "page_scroll_$index",
                pendingScrolls[index] ?: pages[index].scrollY,
            )
        }
    }

    private fun show(index: Int) {
        for (i in pages.indices) {
            pages[i].visibility = if (i == index) View.VISIBLE else View.GONE
        }
    }
}
