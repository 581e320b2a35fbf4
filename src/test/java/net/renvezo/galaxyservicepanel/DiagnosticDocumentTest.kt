package net.renvezo.galaxyservicepanel

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.util.function.Consumer
import java.util.function.IntConsumer
import net.renvezo.galaxyservicepanel.DiagnosticDocument.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DiagnosticDocumentTest {
    private val lines = listOf(
        "BASIC INFORMATION",
        "PLMN:450-05 RAT:LTE",
        "   ",
        "LTE RRC:CON BAND:3",
        "RSRP:-96, RSRQ:-11, SNR:9.6",
        "NR5G BAND:n78 ARFCN:632448",
        "OTHER INFORMATION",
        "IMS:Registered",
    )

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun panelShowsSummaryRowsInSectionsAndOriginalText() {
        val panel = PanelView(ModuleUiContext(RuntimeEnvironment.getApplication()), IntConsumer { }, Consumer { throw it })
        panel.update(lines, 14)
        assertEquals("LTE B3 · NR n78", (panel.getChildAt(0) as TextView).text.toString())
        val list = panel.findViewById<ListView>(R.id.panel_list)!!
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) as DiagnosticDocument.Row }
        assertEquals(
            listOf(Section.CONNECTION, Section.CONNECTION, Section.LTE, Section.LTE, Section.NR, Section.DETAILS, Section.DETAILS),
            rows.map { it.section() },
        )
        assertTrue(texts(list.adapter.getView(0, null, list)).contains("Basic information"))
        assertTrue(texts(list.adapter.getView(3, null, list)).containsAll(listOf("RSRP", "-96", "RSRQ", "-11", "9.6")))
        (panel.getChildAt(2) as TabLayout).getTabAt(1)!!.select()
        assertEquals(listOf("Line 4", "LTE RRC:CON BAND:3"), texts(list.adapter.getView(2, null, list)))
    }

    @Test
    fun longPressCopiesTheRawLine() {
        val app = RuntimeEnvironment.getApplication()
        val panel = PanelView(ModuleUiContext(app), IntConsumer { }, Consumer { throw it })
        panel.update(lines, 14)
        val list = panel.findViewById<ListView>(R.id.panel_list)!!
        list.onItemLongClickListener.onItemLongClick(list, null, 3, list.adapter.getItemId(3))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("RSRP:-96, RSRQ:-11, SNR:9.6", clip.getItemAt(0).text.toString())
    }

    @Test
    fun menuEntriesAreSelectionRowsWithKeys() {
        val rows = DiagnosticDocument.parse(listOf("[1] BASIC INFORMATION", "  [2] SIM2 INFORMATION"))
        assertEquals(listOf("1", "2"), rows.map { it.menuKey() })
        assertEquals(listOf("BASIC INFORMATION", "SIM2 INFORMATION"), rows.map { it.text() })
        assertTrue(rows.all { it.section() == Section.SELECTION && it.values().isEmpty() })
        assertEquals("", DiagnosticDocument.summary(rows))
    }

    @Test
    fun valuesKeepCommasAndSectionsCarryOverBlankLines() {
        val rows = DiagnosticDocument.parse(lines)
        assertEquals(listOf(0, 1, 3, 4, 5, 6, 7), rows.map { it.sourceIndex() })
        assertEquals(
            listOf("RSRP" to "-96,", "RSRQ" to "-11,", "SNR" to "9.6"),
            rows[3].values().map { it.label() to it.text() },
        )
        // The words before a line's first label belong to it; a technology word does not.
        assertEquals(
            listOf("TX PWR" to "12dBm", "RRC State" to "CONN", "RRC" to "IDLE", "BAND" to "66"),
            DiagnosticDocument.parse(listOf("TX PWR:12dBm", "RRC State:CONN", "LTE RRC:IDLE BAND:66"))
                .flatMap { row -> row.values().map { it.label() to it.text() } },
        )
        assertEquals("", rows[0].menuKey())
        assertTrue(rows[0].values().isEmpty())
        // A line below a technology line keeps its section, and NR without a band is named alone.
        val nr = DiagnosticDocument.parse(listOf("5G ARFCN:520110", "SS-RSRP:-88", "LTE BAND:7"))
        assertEquals(listOf(Section.NR, Section.NR, Section.LTE), nr.map { it.section() })
        assertEquals("NR · LTE B7", DiagnosticDocument.summary(nr))
    }
}
