/*
 * Adapts a list of LicensesActivity.Library entries to a list view, building each row as a card
 * whose text views come from the activity's helpers. Tapping a card records the library id in the
 * activity, hides the soft keyboard and opens its detail view.
 */
package net.renvezo.galaxyservicepanel

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.google.android.material.card.MaterialCardView

internal class LicensesFilterAdapter(
    private val visible: ArrayList<LicensesActivity.Library>,
    private val activity: LicensesActivity,
) : BaseAdapter() {
    override fun getCount(): Int =
        visible.size

    override fun getItem(position: Int): Any =
        visible[position]

    /**
     * The id is the position, so ids shift whenever the list contents change.
     */
    override fun getItemId(position: Int): Long =
        position.toLong()

    /**
     * convertView is ignored; every call builds a new card.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?) =
        visible[position].let { library ->
            MaterialCardView(activity).apply {
                val content = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(
                        activity.dp(20),
                        activity.dp(16),
                        activity.dp(20),
                        activity.dp(16),
                    )
                }
                addView(content)
                content.addView(activity.text(activity.title(library), true))
                // Shows just the license when the version is blank; otherwise it joins them, e.g.
                // "2.1 · MIT".
                content.addView(
                    activity.text(
                        if (TextCompatibility.isBlank(activity.version(library))) library.license()
                        else "${activity.version(library)} · ${library.license()}",
                        false,
                    ),
                )
                if (library.reference()) {
                    content.addView(
                        activity.text(
                            activity.getString(R.string.legal_reference_only),
                            false,
                        ),
                    )
                }
                // rememberList runs before `selected` changes and the detail view is shown; the
                // keyboard is dismissed through the root view's window token.
                setOnClickListener {
                    activity.rememberList()
                    activity.getSystemService(InputMethodManager::class.java)
                        ?.hideSoftInputFromWindow(activity.root.windowToken, 0)
                    activity.selected = library.id()
                    activity.showDetail(library, null)
                }
            }
        }
}
