/*
 * Covers the export screen reached from the backup menu: a contact picker grouped under header
 * letters with select toggles, then naming a file and swiping to save it. The save is written as
 * text, vCard or PDF. Each test seeds contacts, opens the picker through a menu card, waits for
 * its loading view to go, and reads rows by id from the view tree. A save starts when the test
 * sends a move past the screen's right edge to the swipe handle. It counts as done when the
 * activity finishes into the saved-files screen on that type's tab, and the written file is then
 * parsed. Setup clears shared globals and the storage folder so names and selections don't carry
 * over between tests.
 */
package com.lorronia.contactconverter

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.lorronia.contactconverter.activities.*
import com.lorronia.contactconverter.utils.extensions.*
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import contactsprovider.addContact
import ezvcard.Ezvcard
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The contact picker and the export to a file (ContactActivity), reached from the backup menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ExportTest {
    private val dir get() = File(getStorageDirectory())
    private val today get() = SimpleDateFormat("dd/MM/yyyy").format(Date())
    /**
     * The suggested file name, built from currentTimeInDate each time it is read.
     */
    private val backup get() = "contactBackup_$currentTimeInDate"

    @Before
    fun reset() {
        // isFirstTime and lstContactDataTemp are global state the picker uses, reset so that one
        // test's list and first-run state don't reach the next.
        isFirstTime = false
        lstContactDataTemp.clear()
        dir.listFiles()?.forEach { it.deleteRecursively() }
        grant(READ_CONTACTS, WRITE_CONTACTS)
    }

    /** Adam Smith with one number written two ways and a second number, Alan and Bob Lee. */
    private fun threeContacts() {
        // Adam Smith ends up with three numbers, two of them the same digits written differently.
        // The exports list each distinct number once with formatting stripped.
        contacts(Triple("Bob Lee", "555 000 1111", null), Triple("Alan", "555-444-5555", null))
        val id = addContact(app.contentResolver, "Adam Smith", "(555) 123-4567", null)
        for (number in listOf("555 123 4567", "+1 555-987-6543")) app.contentResolver.insert(Data.CONTENT_URI,
            ContentValues().apply { put(Data.RAW_CONTACT_ID, id); put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); put(Phone.NUMBER, number) })
    }

    private fun picker(card: Int = R.id.cvText): ContactActivity {
        val menu = launch<ContactBackupActivity>(Intent(app, ContactBackupActivity::class.java))
        menu.findViewById<View>(card).performClick()
        val picker = follow<ContactActivity>(menu)
        // Loading ends when clLoading turns GONE; before that, the rows are not ready.
        waitFor { picker.findViewById<View>(R.id.clLoading).visibility == View.GONE }
        return picker
    }

    /**
     * Collects every view with that id, depth first and including the root itself, since each list
     * row repeats the same ids.
     */
    private fun View.all(id: Int): List<View> = (if (this.id == id) listOf(this) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(id) } } ?: emptyList())

    private fun ContactActivity.texts(id: Int) = window.decorView.all(id).map { (it as TextView).text.toString() }
    private fun ContactActivity.title() = findViewById<TextView>(R.id.tvTitle).text.toString()
    private fun ContactActivity.shown(id: Int) = findViewById<View>(id).isShown
    /**
     * Clicks the row two parents above the matching name text.
     */
    private fun ContactActivity.tap(name: String) =
        (window.decorView.all(R.id.tvItemText).first { (it as TextView).text == name }.parent.parent as View).performClick()

    /** Each shown row: name, its initials or "default" for the default image, and whether it is selected. */
    private fun ContactActivity.rows(): List<Triple<String, String, Boolean>> {
        // Idles first so that rows have been rebound after a selection change.
        shadowOf(Looper.getMainLooper()).idle()
        return window.decorView.all(R.id.tvItemText).map {
            val row = it.parent as View
            val initials = row.findViewById<TextView>(R.id.tvShortName)
            val image = shadowOf(row.findViewById<ImageView>(R.id.ivContactImage).drawable).createdFromResId
            val mark = shadowOf(row.findViewById<ImageView>(R.id.ivSelectContact).drawable).createdFromResId
            Triple((it as TextView).text.toString(), if (initials.isShown) initials.text.toString()
                else if (image == R.drawable.ic_default_profile) "default" else "?", mark == R.drawable.ic_green_circle_fill_background)
        }
    }
    private fun ContactActivity.marks() = rows().map { it.third }

    private fun ContactActivity.convert(): String {
        findViewById<View>(R.id.btnSelectContact).performClick()
        assertTrue(shown(R.id.clConvertContact))
        return findViewById<EditText>(R.id.edtFileName).text.toString()
    }

    private fun ContactActivity.swipe(name: String? = null) {
        name?.let { findViewById<EditText>(R.id.edtFileName).setText(it) }
        val x = resources.displayMetrics.widthPixels + 10f
        // A single ACTION_MOVE at an x 10 pixels beyond the screen width, which the swipe handle
        // takes as a full swipe.
        findViewById<View>(R.id.ivContactSwipe).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the export to end and checks the saved files open on [tab] for [type]. */
    private fun ContactActivity.savedFilesOn(type: String, tab: Int) {
        waitFor { isFinishing }
        val saved = follow<ShowAllSavedFileActivity>(this)
        assertEquals(type, saved.intent.getStringExtra(FILE_TYPE))
        // The true default makes a missing extra fail; after an export the saved-files screen must
        // be opened with false.
        assertFalse(saved.intent.getBooleanExtra(isComeFromSaveFile, true))
        // The tab matches the exported type: 0 for text, 1 for vCard, 2 for PDF.
        waitFor { saved.findViewById<ViewPager2>(R.id.vpShowAllFiles).currentItem == tab }
    }

    /** The text file's contact lines as name to what stands in the header's "Number" column. */
    private fun rows(lines: List<String>): List<Pair<String, String>> {
        val column = lines[3].indexOf("Number")
        assertEquals("Name", lines[3].substring(0, column).trim())
        return lines.drop(4).filter { it.isNotBlank() }.map { it.substring(0, column).trim() to it.substring(column) }
    }

    @Test
    fun pickerListsContactsUnderLettersAllSelectedAndTogglesThem() {
        contacts(Triple("Bob Lee", "555 000 1111", null), Triple("Adam Smith", "(555) 123-4567", null),
            Triple("24h Taxi", "555 222 3333", null), Triple("Alan", "555 444 5555", null))
        val picker = picker()
        // "24h Taxi" goes under "2", so a header is the first character, letter or not.
        assertEquals(listOf("2", "A", "B"), picker.texts(R.id.tvHeaderText))
        assertEquals(listOf(Triple("24h Taxi", "default", true), Triple("Adam Smith", "AS", true),
            Triple("Alan", "A", true), Triple("Bob Lee", "BL", true)), picker.rows())
        assertEquals("4 Selected", picker.title())
        picker.tap("Alan")
        assertEquals("3 Selected", picker.title())
        assertEquals(listOf(true, true, false, true), picker.marks())
        picker.tap("Alan")
        assertEquals("4 Selected", picker.title())
        assertEquals(listOf(true, true, true, true), picker.marks())

        // ivSelect clears or selects all; with nothing selected the convert button is hidden.
        picker.findViewById<View>(R.id.ivSelect).performClick()
        assertEquals("0 Selected", picker.title())
        assertEquals(listOf(false, false, false, false), picker.marks())
        assertFalse(picker.shown(R.id.btnSelectContact))
        picker.findViewById<View>(R.id.ivSelect).performClick()
        assertEquals("4 Selected", picker.title())
        assertEquals(listOf(true, true, true, true), picker.marks())
        assertTrue(picker.shown(R.id.btnSelectContact))
    }

    @Test
    fun pickerWithoutContactsShowsTheEmptyStateAndNoSelectionControls() {
        contacts()
        val picker = picker()
        assertTrue(picker.shown(R.id.clEmpty))
        assertEquals(app.getString(R.string.contacts), picker.title())
        for (id in listOf(R.id.ivSelect, R.id.btnSelectContact, R.id.tvSelectAllContactImage)) assertFalse(picker.shown(id))
    }

    @Test
    fun initialsTakeFirstAndLastWordsAndHeadersAreUpperCase() {
        contacts(Triple("zoe", "1", null), Triple("Mary Ann Lee", "2", null),
            Triple("John  Smith", "3", null), Triple("+1 Support", "4", null))
        val picker = picker()
        // Headers are the first character upper-cased: zoe goes under Z, "+1 Support" under +.
        assertEquals(listOf("+", "J", "M", "Z"), picker.texts(R.id.tvHeaderText))
        // Initials come from the first and last words: "Mary Ann Lee" gives ML, and "John  Smith"
        // still gives JS despite the double space. A name starting with + gets the default image.
        assertEquals(listOf("default", "JS", "ML", "Z"), picker.rows().map { it.second })
    }

    @Test
    fun textExportWritesTheSelectedContactsAndOpensTheTextTab() {
        threeContacts()
        val picker = picker(R.id.cvText)
        picker.tap("Bob Lee")
        // Bob Lee is unselected, leaving 2, and the name field is filled in with the backup name.
        assertEquals(backup, picker.convert())
        assertEquals("2 ${app.getString(R.string.contact_to_text)}", picker.findViewById<TextView>(R.id.tvContactToPdf).text)
        picker.swipe()
        picker.savedFilesOn(TEXT_FILE, 0)
        val lines = File(dir, "$backup.txt").readLines()
        assertEquals("Total Contacts : 2", lines[1])
        assertTrue(lines[2], lines[2].startsWith("Date: $today"))
        // Spaces, dashes and brackets are dropped. Adam's two spellings of 5551234567 merge into
        // one, joined to his other number by a comma.
        assertEquals(listOf("Adam Smith" to "5551234567,+15559876543", "Alan" to "5554445555"), rows(lines))
    }

    @Test
    fun vCardExportWritesOneCardPerContactThatAReaderParses() {
        threeContacts()
        val picker = picker(R.id.cvVcf)
        assertEquals(backup, picker.convert())
        picker.swipe()
        picker.savedFilesOn(VCF_FILE, 1)
        val file = File(dir, "$backup.vcf")
        // Counts whole BEGIN/END blocks with CRLF line ends; the lazy match makes each block stop
        // at its own END.
        assertEquals(3, Regex("BEGIN:VCARD\r\n(.*\r\n)*?END:VCARD\r\n").findAll(file.readText()).count())
        assertEquals(listOf("Adam Smith" to listOf("5551234567", "+15559876543"), "Alan" to listOf("5554445555"),
            "Bob Lee" to listOf("5550001111")),
            Ezvcard.parse(file.toPath()).all().map { c -> c.formattedName.value to c.telephoneNumbers.map { it.text } })
    }

    @Test
    fun pdfExportDrawsTheTableOverAsManyPagesAsItNeeds() {
        // Forty contacts numbered 01 to 40 are more than one page holds.
        contacts(*(1..40).map { Triple("Contact %02d".format(it), "555 01%02d".format(it), null) }.toTypedArray())
        val picker = picker(R.id.cvPdf)
        assertEquals(backup, picker.convert())
        picker.swipe()
        picker.savedFilesOn(PDF_FILE, 2)
        PDDocument.load(File(dir, "$backup.pdf")).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            val first = PDFTextStripper().apply { endPage = 1 }.getText(pdf)
            val second = PDFTextStripper().apply { startPage = 2 }.getText(pdf)
            for (line in listOf("Total Contacts : 40", "Date : $today", "Sr. No. Name Phone Number", "1 Contact 01 5550101"))
                assertTrue(line, first.contains(line))
            // Row 40 appears only on page 2, so the table breaks before it.
            assertTrue(second.contains("40 Contact 40 5550140") && !first.contains("Contact 40"))
            // Every row carries its serial number, its name and its number with spaces removed.
            for (i in 1..40) assertTrue("$i", (first + second).contains("$i Contact %02d 55501%02d".format(i, i)))
        }
    }

    @Test
    fun fileThatCannotBeWrittenIsReportedAndNoSavedFilesOpen() {
        contacts(Triple("Alan", "555 1", null))
        // "12/05" names a folder that does not exist.
        for (card in listOf(R.id.cvPdf, R.id.cvText)) {
            ShadowToast.reset()
            val picker = picker(card)
            picker.convert()
            // The slash points into a subfolder that doesn't exist, so writing the file fails.
            picker.swipe("12/05")
            waitFor { picker.isFinishing }
            assertEquals("Something Went Wrong", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(picker).nextStartedActivity)
        }
        // A failed export leaves no file behind.
        assertEquals(listOf<String>(), dir.list()!!.toList())
    }

    @Test
    fun fileNameIsSuggestedUniqueThenValidatedAndBackAsksToDiscard() {
        contacts(Triple("Alan", "555 2", null))
        dir.mkdirs()
        // The base name is taken as a PDF and "(1)" as a text file. The suggestion skips both
        // whatever their extension and lands on "(2)".
        for (name in listOf("$backup.pdf", "$backup(1).txt", "Holiday.vcf")) File(dir, name).writeText("x")
        val picker = picker(R.id.cvText)
        assertEquals("$backup(2)", picker.convert())
        val error = picker.findViewById<TextView>(R.id.tvValidationText)
        // A name of only a space counts as blank and is rejected.
        picker.swipe(" ")
        assertTrue(error.isShown)
        assertEquals(app.getString(R.string.enter_file_name), error.text)
        // HOLIDAY matches Holiday.vcf regardless of case and extension, so the name counts as
        // taken.
        picker.swipe("HOLIDAY")
        assertEquals(app.getString(R.string.file_name_already_exist), error.text)

        picker.findViewById<View>(R.id.ivBack).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.discard_title), ask.findViewById<TextView>(R.id.tvTitle).text)
        // Cancel keeps the convert panel open and the screen alive.
        ask.findViewById<View>(R.id.tvCancel).performClick()
        assertTrue(!picker.isFinishing && picker.shown(R.id.clConvertContact))
        picker.findViewById<View>(R.id.ivBack).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertTrue(picker.isFinishing)
        // Discarding writes nothing, so only the three planted files remain.
        assertEquals(3, dir.list()!!.size)
    }

    @Test
    fun textNumbersShareOneColumnForShortNamesAndOnReopening() {
        contacts(Triple("Bo", "555 1", null), Triple("Al", "555 2", null))
        // A PDF picker is opened and left first, so the text export runs on a second opening; both
        // short names must still share one Number column.
        picker(R.id.cvPdf).findViewById<View>(R.id.ivBack).performClick()
        val picker = picker(R.id.cvText)
        picker.convert()
        picker.swipe()
        waitFor { picker.isFinishing }
        assertEquals(listOf("Al" to "5552", "Bo" to "5551"), rows(File(dir, "$backup.txt").readLines()))
    }
}
