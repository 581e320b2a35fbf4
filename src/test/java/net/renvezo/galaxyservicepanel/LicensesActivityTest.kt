/*
 * Drives LicensesActivity under Robolectric through its list, detail screen, search box and a
 * recreation. The helpers look up the list again on each call, because while a detail screen
 * shows, R.id.license_list is absent and findViewById returns null. Names come from the adapter,
 * so they reflect the current search filter.
 */
package net.renvezo.galaxyservicepanel

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicensesActivityTest {
    /**
     * setup() runs the activity through create, start and resume, and JUnit makes a new test
     * instance per method, so each test starts from a fresh activity.
     */
    private val controller = Robolectric.buildActivity(LicensesActivity::class.java).setup()

    private fun list() = controller.get().findViewById<ListView>(R.id.license_list)

    private fun names() = (0 until list()!!.adapter.count).map { (list()!!.adapter.getItem(it) as LicensesActivity.Library).name() }

    private fun open(name: String) {
        // Matches by prefix; if no name matches, index is -1 and getView fails.
        val index = names().indexOfFirst { it.startsWith(name) }
        // Clicks the row view the adapter builds rather than the ListView item, so it relies on
        // the row's own click handling.
        list()!!.adapter.getView(index, null, list()).performClick()
    }

    @Test
    fun listDetailWithLicenceTextAndBack() {
        assertEquals(6, names().size)
        open("DexKit")
        val text = controller.get().findViewById<TextView>(R.id.license_text)!!.text.toString()
        assertTrue(text.contains("GNU LESSER GENERAL PUBLIC LICENSE"))
        assertNull(list())
        controller.get().onBackPressed()
        assertEquals(6, names().size)
    }

    @Test
    fun searchNarrowsByNameAndLicence() {
        val search = controller.get().findViewById<EditText>(R.id.license_search)!!
        search.setText("kotlin")
        assertEquals(listOf("Kotlin Standard Library"), names())
        // DexKit's name does not contain "lgpl", so this match comes from its licence text.
        search.setText("lgpl")
        assertEquals(listOf("DexKit"), names())
        search.setText("qwxz")
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun detailAndSearchSurviveRecreation() {
        controller.get().findViewById<EditText>(R.id.license_search)!!.setText("apache")
        open("Kotlin")
        controller.recreate()
        assertTrue(controller.get().findViewById<TextView>(R.id.license_text)!!.text.contains("Apache License"))
        assertNull(list())
        controller.get().onBackPressed()
        assertEquals("apache", controller.get().findViewById<EditText>(R.id.license_search)!!.text.toString())
        // Only the five entries that match "apache" come back, so the filter survives recreation
        // along with the open detail.
        assertEquals(5, names().size)
    }
}
