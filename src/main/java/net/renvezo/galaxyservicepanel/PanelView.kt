/*
 * A scrolling panel that shows parsed diagnostic lines in one of two modes, chosen by a tab:
 * grouped, styled cards per section, or numbered raw source lines. Data enters through update,
 * which parses the source with DiagnosticDocument, stores the rows that the inner adapter and
 * click listeners read, refreshes the summary header and keeps the scroll anchored. Tapping a row
 * that has a menu key reports its source index to selected. A long press opens a dialog that can
 * copy the raw line. Exceptions caught while building rows or the dialog go to failed.
 */
package net.renvezo.galaxyservicepanel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView

import java.util.function.Consumer
import java.util.function.IntConsumer
import java.util.regex.Pattern

/**
 * selected receives a row's source index, not its list position; failed receives exceptions caught
 * by runCatching in row building and in the long-press dialog.
 */
class PanelView(
    context: Context,
    private val selected: IntConsumer,
    private val failed: Consumer<Throwable>,
) : LinearLayout(context) {
    private val summary: MaterialTextView
    private val note: MaterialTextView
    private val list: ListView
    private val adapter = Rows()
    /**
     * A copy of the last source list, compared by content in update so identical input skips
     * parsing.
     */
    private var sourceLines: List<String>? = null
    /**
     * The parsed rows read by the adapter, both click listeners and rowView; update replaces the
     * whole list rather than changing it in place.
     */
    private var rows: List<DiagnosticDocument.Row> = emptyList()
    /**
     * True while the second tab is selected, which makes rowView draw raw numbered lines instead
     * of section cards.
     */
    private var original = false
    /**
     * Text size in sp, kept within 12 to 20 by update; it stays 14 until the first update.
     */
    private var font = 14

    init {
        orientation = VERTICAL
        setBackgroundColor(color(com.google.android.material.R.attr.colorSurface))
        summary = text(context.getString(R.string.waiting_data), 20, true).apply {
            setPadding(dp(24), dp(18), dp(24), dp(4))
        }
        addView(summary)
        note = text(context.getString(R.string.live_values), 12, false).apply {
            setTextColor(color(com.google.android.material.R.attr.colorOnSurfaceVariant))
            setPadding(dp(24), 0, dp(24), dp(14))
        }
        addView(note)
        addView(TabLayout(context).apply {
            isTabIndicatorFullWidth = false
            addTab(newTab().setText(R.string.formatted))
            addTab(newTab().setText(R.string.original_text))
            addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        // Position 1 is the original-text tab; notifying the adapter redraws rows
                        // in the other mode from the same data without parsing again.
                        original = tab.position == 1
                        adapter.notifyDataSetChanged()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) = Unit

                    override fun onTabReselected(tab: TabLayout.Tab) = Unit
                },
            )
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        list = ListView(context).apply {
            id = R.id.panel_list
            divider = null
            setPadding(dp(16), dp(12), dp(16), dp(24))
            clipToPadding = false
            adapter = this@PanelView.adapter
            setOnItemClickListener { _, _, position, _ ->
                if (position < rows.size) {
                    val key = rows[position].menuKey()
                    // Rows with an empty menu key ignore taps.
                    if (key.isNotEmpty()) selected.accept(rows[position].sourceIndex())
                }
            }
            setOnItemLongClickListener { _, _, position, _ ->
                if (position >= rows.size) return@setOnItemLongClickListener false
                runCatching {
                    val row = rows[position]
                    MaterialAlertDialogBuilder(context)
                        .setTitle(
                            context.getString(
                                R.string.source_line,
                                row.sourceIndex() + 1,
                            ),
                        ).setMessage(row.raw())
                        .setPositiveButton(R.string.copy) { _, _ ->
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(
                                    ClipData.newPlainText("Service Mode", row.raw()),
                                )
                        }.setNegativeButton(R.string.close, null)
                        .show()
                }.onFailure { failed.accept(it) }
                true
            }
        }
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Swaps the live-values note for the preview note; update never changes it back.
     */
    fun sampleMode() {
        note.setText(R.string.preview_note)
    }

    fun update(source: List<String>, textSize: Int) {
        // Out-of-range sizes are clamped, so 24 becomes 20 and 8 becomes 12.
        val safeFont = textSize.coerceIn(12, 20)
        // List equality compares content, so a fresh list holding the same lines at the same font
        // returns before parsing.
        if (sourceLines == source && font == safeFont) return
        val parsed = DiagnosticDocument.parse(source)
        sourceLines = source.toList()
        // When the new source parses to rows equal to the current ones, the layout is left alone;
        // the copied source is still stored so the next call can skip early.
        if (rows == parsed && font == safeFont) return
        // The anchor is captured before rows is replaced: the source index of the first visible
        // row and its pixel offset from the top.
        val position = list.firstVisiblePosition
        val anchor = if (position < rows.size) rows[position].sourceIndex() else -1
        val top = if (list.childCount == 0) 0 else list.getChildAt(0).top
        // A scroll restore is only tried when the row count changes; same-size updates keep the
        // list where it is.
        val structural = rows.size != parsed.size
        rows = parsed
        font = safeFont
        val sectionSummary = DiagnosticDocument.summary(parsed)
        // When the parser gives no summary, the header falls back: no rows shows waiting, a first
        // row in SELECTION shows the selection title, and anything else shows the preview title.
        summary.text = sectionSummary.ifEmpty {
            context.getString(
                if (rows.isEmpty()) {
                    R.string.waiting_data
                } else if (rows[0].section() == DiagnosticDocument.Section.SELECTION) {
                    R.string.selection
                } else {
                    R.string.preview_title
                },
            )
        }
        adapter.notifyDataSetChanged()
        // Keep the previously first visible source line in place when rows were added or removed.
        if (structural && anchor >= 0) {
            // This is a linear search by source index; if the anchored line no longer exists, the
            // position is not changed.
            for (index in rows.indices) {
                if (rows[index].sourceIndex() == anchor) {
                    list.setSelectionFromTop(index, top)
                    break
                }
            }
        }
    }

    /**
     * Item ids are source indexes and are declared stable; getView ignores the recycled view and
     * builds a new one on every call.
     */
    private inner class Rows : BaseAdapter() {
        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Any = rows[position]
        override fun getItemId(position: Int): Long = rows[position].sourceIndex().toLong()
        override fun areAllItemsEnabled(): Boolean = true
        override fun hasStableIds(): Boolean = true
        override fun getView(
            position: Int,
            recycled: View?,
            parent: ViewGroup?,
        ): View = runCatching {
            rowView(position)
        }.getOrElse {
            failed.accept(it)
            TextView(this@PanelView.context).apply {
                text = rows[position].raw()
            }
        }
    }

    private fun rowView(position: Int): View {
        val row = rows[position]
        // Neighbouring sections mark group edges; for sections SELECTION, SELECTION, LTE, row 0
        // only starts, row 1 only ends, and row 2 both starts and ends.
        val starts = position == 0 || rows[position - 1].section() != row.section()
        val ends = position == rows.size - 1 ||
            rows[position + 1].section() != row.section()
        val outer = vertical()
        // Section headers appear only in formatted mode, above a group's first row; the very first
        // header gets less top padding.
        if (starts && !original) {
            outer.addView(
                text(context.getString(sectionTitle(row.section())), 12, true).apply {
                    setTextColor(color(androidx.appcompat.R.attr.colorPrimary))
                    setPadding(dp(8), dp(if (position == 0) 4 else 20), dp(8), dp(10))
                },
            )
        }
        val card = MaterialCardView(context).apply {
            cardElevation = 0f
            strokeWidth = 0
            setCardBackgroundColor(
                color(com.google.android.material.R.attr.colorSurfaceContainerLow),
            )
            // Rows in a section join into one rounded block: only the first row rounds its top and
            // only the last rounds its bottom, so a middle row is square and sits 1dp from its
            // neighbours. In original mode every card is fully rounded.
            val top = dp(if (starts || original) 20 else 0).toFloat()
            val bottom = dp(if (ends || original) 20 else 0).toFloat()
            shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                .setTopLeftCornerSize(top)
                .setTopRightCornerSize(top)
                .setBottomLeftCornerSize(bottom)
                .setBottomRightCornerSize(bottom)
                .build()
        }
        val content = vertical().apply {
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        // The layout is picked in this order: raw line, menu entry, plain text, several value
        // cells, then a single label and value pair.
        if (original) {
            content.addView(
                text(
                    context.getString(R.string.source_line, row.sourceIndex() + 1),
                    11,
                    false,
                ).apply {
                    setTextColor(
                        color(com.google.android.material.R.attr.colorOnSurfaceVariant),
                    )
                },
            )
            content.addView(
                text(row.raw(), font, false).apply {
                    typeface = Typeface.MONOSPACE
                    setPadding(0, dp(4), 0, 0)
                },
            )
        } else if (row.menuKey().isNotEmpty()) {
            val menu = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            menu.addView(
                text(row.menuKey(), 18, true).apply {
                    setTextColor(color(androidx.appcompat.R.attr.colorPrimary))
                },
                LayoutParams(dp(40), LayoutParams.WRAP_CONTENT),
            )
            menu.addView(
                text(menuTitle(row.text()), font + 2, true),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            menu.addView(text("\u203a", 24, false))
            content.minimumHeight = dp(68)
            content.gravity = Gravity.CENTER_VERTICAL
            content.addView(menu)
        } else if (row.values().isEmpty()) {
            content.addView(
                text(
                    if (row.text().equals("BASIC INFORMATION", false)) {
                        context.getString(R.string.basic_info)
                    } else {
                        row.text()
                    },
                    font,
                    false,
                ),
            )
        } else if (row.values().size > 1) {
            val cells = LinearLayout(context)
            for (value in row.values()) {
                val cell = vertical()
                cell.addView(
                    text(value.label(), 11, false).apply {
                        setTextColor(
                            color(com.google.android.material.R.attr.colorOnSurfaceVariant),
                        )
                    },
                )
                cell.addView(
                    text(value.text().replaceFirst(",\\s*$".toRegex(), ""), font + 2, true)
                        .apply {
                            setPadding(0, dp(3), dp(6), 0)
                            // Tabular figures give digits equal widths, so numbers line up from
                            // row to row.
                            fontFeatureSettings = "tnum"
                        },
                )
                cells.addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            content.addView(cells)
        } else {
            // Label and value split the width evenly, with the value aligned to the end.
            val value = row.values()[0]
            val line = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            line.addView(
                text(value.label(), font - 1, false).apply {
                    setTextColor(
                        color(com.google.android.material.R.attr.colorOnSurfaceVariant),
                    )
                    setPadding(0, 0, dp(12), 0)
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            line.addView(
                text(value.text(), font, true).apply {
                    fontFeatureSettings = "tnum"
                    gravity = Gravity.END
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            content.addView(line)
        }
        card.addView(content, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))
        outer.addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(if (original) 8 else 1)
        })
        return outer
    }

    private fun menuTitle(text: String): String {
        // matches needs the whole text to fit, so "SIM2 INFORMATION" becomes the localized SIM
        // title with "2", while longer text passes through unchanged.
        val matcher = Pattern.compile("SIM([0-9]+) INFORMATION").matcher(text)
        return if (matcher.matches()) {
            context.getString(R.string.sim_info, matcher.group(1))
        } else {
            text
        }
    }

    private fun vertical(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
    }

    private fun text(value: String, sp: Int, strong: Boolean): MaterialTextView =
        MaterialTextView(context).apply {
            text = value
            textSize = sp.toFloat()
            setTextColor(color(com.google.android.material.R.attr.colorOnSurface))
            if (strong) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(dp(2).toFloat(), 1f)
        }

    /**
     * Resolves a theme color attribute through this view's context.
     */
    private fun color(attr: Int): Int = MaterialColors.getColor(this, attr)

    /**
     * Converts dp to pixels with rounding; 20dp at density 2.75 gives 55.
     */
    private fun dp(value: Int): Int = Math.round(
        value * resources.displayMetrics.density,
    )

    companion object {
        @JvmStatic
        private fun sectionTitle(section: DiagnosticDocument.Section): Int = when (section) {
            DiagnosticDocument.Section.SELECTION -> R.string.selection
            DiagnosticDocument.Section.CONNECTION -> R.string.connection
            DiagnosticDocument.Section.LTE -> R.string.lte
            DiagnosticDocument.Section.NR -> R.string.nr
            DiagnosticDocument.Section.DETAILS -> R.string.details
        }
    }
}
