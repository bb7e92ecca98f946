/*
 * Robolectric tests of the saved-files screen, opened either from the backup screen's saved-files
 * entry or directly with the extras an export sends. Each test empties the storage folder and
 * creates its own files with set sizes and ages. The screen is read back through its ViewPager2:
 * page finds the shown tab's view, rows its bound list rows, and names, selected and tools read
 * file names, highlight colour and toolbar visibility. Click helpers idle the main looper
 * afterwards, while shows and tab poll until the pager and rows match, since files load off the
 * main thread. Expected content URIs come from uri and follow the FileProvider external_files path
 * of that folder.
 */
package com.lorronia.contactconverter

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.lorronia.contactconverter.activities.ContactBackupActivity
import com.lorronia.contactconverter.activities.MainActivity
import com.lorronia.contactconverter.activities.ShowAllSavedFileActivity
import com.lorronia.contactconverter.utils.extensions.FILE_TYPE
import com.lorronia.contactconverter.utils.extensions.PDF_FILE
import com.lorronia.contactconverter.utils.extensions.TEXT_FILE
import com.lorronia.contactconverter.utils.extensions.VCF_FILE
import com.lorronia.contactconverter.utils.extensions.getStorageDirectory
import com.lorronia.contactconverter.utils.extensions.isComeFromSaveFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale

/** The saved-files screen lists, opens, selects, shares and deletes the app's files. */
@RunWith(RobolectricTestRunner::class)
class SavedFilesTest {
    /**
     * Resolved again on each read.
     */
    private val dir get() = File(getStorageDirectory())
    /**
     * Cut down to a whole second; the times set on files and the dates expected in rows both
     * derive from this one value.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000

    @Before
    fun clean() {
        // Emptied and recreated before each test so only that test's files are listed.
        dir.deleteRecursively()
        dir.mkdirs()
        // As on a phone, the public Documents folder lies under the external storage root, which
        // FileProvider's external-path shares; it caches that root, and each test has its own.
        ShadowEnvironment.setExternalStorageDirectory(dir.parentFile!!.parentFile!!.toPath())
        // The cache is a private static map, reached by reflection and emptied.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** A file of [size] bytes, last modified [age] days ago. */
    private fun file(name: String, age: Int = 0, size: Long = 10) = File(dir, name).also {
        // setLength gives the file exactly size bytes without writing them, which sets the size
        // column.
        RandomAccessFile(it, "rw").use { f -> f.setLength(size) }
        // Each day of age moves the time back by 86,400,000 ms.
        it.setLastModified(now - age * 86_400_000L)
    }

    /** Opened from the backup menu's saved-files entry, as the app opens it. */
    private fun openFromMenu(): Activity {
        // The backup screen needs both contacts permissions; its saved-files entry starts the
        // screen that follow returns.
        grant(READ_CONTACTS, WRITE_CONTACTS)
        val backup: Activity = launch(Intent(app, ContactBackupActivity::class.java))
        backup.findViewById<View>(R.id.clSavedFiles).performClick()
        return follow(backup)
    }

    /** Opened from the menu while every IO thread is busy, so its files load after its tabs are drawn. */
    private fun openLate(): Activity {
        // Dispatchers.IO allows at most 64 threads, or the core count if that is larger, so n
        // tasks that each block fill it; busy.await waits until every one is running.
        val n = maxOf(64, Runtime.getRuntime().availableProcessors())
        val busy = CountDownLatch(n)
        val go = CountDownLatch(1)
        repeat(n) { GlobalScope.launch(Dispatchers.IO) { busy.countDown(); go.await() } }
        busy.await()
        // The screen opens and idle draws its tabs while IO is full; only then does go release the
        // blocked tasks so the files load.
        return openFromMenu().also { idle(); go.countDown() }
    }

    /** Opened after an export of [type], with the extras the export screen sends. */
    private fun openAfterExport(type: String): Activity = launch(
        Intent(app, ShowAllSavedFileActivity::class.java)
            .putExtra(isComeFromSaveFile, false).putExtra(FILE_TYPE, type)
    )

    private fun pager(a: Activity) = a.findViewById<ViewPager2>(R.id.vpShowAllFiles)

    /** The shown tab's page (its fragment's view). */
    private fun page(a: Activity): View? = pager(a).let {
        (it.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(it.currentItem)?.itemView
    }

    /** The shown tab's rows, in list order; none while the list itself is hidden. */
    private fun rows(a: Activity): List<View> {
        // No page yet, or a hidden list as when a tab shows its empty view, gives no rows.
        val list = page(a)?.findViewById<RecyclerView>(R.id.rvSavedAllFiles) ?: return emptyList()
        if (!list.isShown) return emptyList()
        // Only rows with a bound view holder are returned, so rows out of view are left out.
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun names(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.tvFileName).text.toString() }

    /** Waits until tab [tab] is shown with [names] as its rows. */
    private fun shows(a: Activity, tab: Int, vararg names: String) =
        waitFor { pager(a).currentItem == tab && names(a) == names.toList() }

    /**
     * Clicks the tab's own view, then waits until the pager has moved there and its page is
     * attached.
     */
    private fun tab(a: Activity, i: Int) {
        a.findViewById<TabLayout>(R.id.tlFileType).getTabAt(i)!!.view.performClick()
        waitFor { pager(a).currentItem == i && page(a) != null }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idling after the click lets posted UI updates land before the caller asserts.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    private fun tap(a: Activity, row: Int) = rows(a)[row].performClick().also { idle() }
    private fun press(a: Activity, row: Int) = rows(a)[row].performLongClick().also { idle() }

    /** Names of the highlighted (selected) rows of the shown tab. */
    private fun selected(a: Activity): List<String> {
        val green = ContextCompat.getColor(app, R.color.color_light_green)
        // A row counts as selected only if its background is a ColorDrawable of color_light_green.
        return rows(a).filter { (it.background as? ColorDrawable)?.color == green }
            .map { it.findViewById<TextView>(R.id.tvFileName).text.toString() }
    }

    /** Whether delete, share and select-all are shown. */
    private fun tools(a: Activity) = listOf(R.id.ivDelete, R.id.ivShareFiles, R.id.ivSelectfiles)
        .map { a.findViewById<View>(it).visibility == View.VISIBLE }.distinct().single()

    /**
     * The authority is the package name plus .provider; external_files maps the storage root set
     * in clean.
     */
    private fun uri(name: String) =
        Uri.parse("content://${app.packageName}.provider/external_files/Documents/ContactFiles/$name")

    @Test
    fun listsEachTabsOwnFilesNewestFirstWithNameDateAndSize() {
        // new.txt (1 day old) must come before old.txt (3 days). The vcf, pdf and csv files stay
        // off the Text tab, and table.csv appears on none of the three tabs.
        file("old.txt", age = 3, size = 500)
        file("new.txt", age = 1, size = 2_500_000)
        file("card.vcf"); file("list.pdf"); file("table.csv")
        val a = openLate()
        shows(a, 0, "new.txt", "old.txt")
        val tabs = a.findViewById<TabLayout>(R.id.tlFileType)
        assertEquals(listOf("Text", "VCF", "PDF"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        val day = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
        // Each row shows name, date in dd MMM yyyy, hh:mm a, and size: 2,500,000 bytes read "02.50
        // MB" and 500 bytes read "00.50 KB".
        assertEquals(listOf("new.txt", day.format(now - 86_400_000L), "02.50 MB"), visibleTexts(rows(a)[0]))
        assertEquals(listOf("old.txt", day.format(now - 3 * 86_400_000L), "00.50 KB"), visibleTexts(rows(a)[1]))
        tab(a, 1)
        shows(a, 1, "card.vcf")
        tab(a, 2)
        shows(a, 2, "list.pdf")
    }

    @Test
    fun afterAnExportShowsThatTypesTab() {
        file("a.txt"); file("b.vcf"); file("c.pdf")
        // VCF opens tab 1, PDF tab 2 and TEXT tab 0.
        shows(openAfterExport(VCF_FILE), 1, "b.vcf")
        shows(openAfterExport(PDF_FILE), 2, "c.pdf")
        shows(openAfterExport(TEXT_FILE), 0, "a.txt")
    }

    @Test
    fun anEmptyTabShowsItsEmptyViewAndIcon() {
        file("only.pdf")
        val a = openFromMenu()
        // The Text and VCF tabs are empty and must show the shared empty view with their own icon;
        // the PDF tab lists its file.
        for ((i, icon) in listOf(R.drawable.ic_text, R.drawable.ic_vcf, R.drawable.ic_pdf).withIndex()) {
            if (i > 0) tab(a, i)
            if (i == 2) shows(a, 2, "only.pdf") else {
                val empty = page(a)!!.findViewById<View>(com.common.module.R.id.llEmptyViewMain)
                waitFor { empty.isShown }
                assertEquals(listOf("No Data found ."), visibleTexts(empty))
                val image = empty.findViewById<ImageView>(com.common.module.R.id.ivEmptyViewIcon)
                assertEquals(icon, shadowOf(image.drawable).createdFromResId)
            }
        }
    }

    @Test
    fun fileSizesUseDecimalUnitsAndListsSortNewestFirst() {
        // 1,000,000 bytes reads "1000.00 KB" and 1,000,000,000 reads "1000.00 MB", so the next
        // unit starts only past 1000 of the current one. 999 bytes rounds to "01.00 KB", and the
        // integer part is padded to two digits.
        file("c.txt", age = 2, size = 1_000_000)
        file("a.txt", age = 4, size = 999)
        file("d.txt", age = 1, size = 1_500_000_000)
        file("b.txt", age = 3, size = 1_000_000_000)
        val a = openFromMenu()
        shows(a, 0, "d.txt", "c.txt", "b.txt", "a.txt")
        assertEquals(listOf("01.50 GB", "1000.00 KB", "1000.00 MB", "01.00 KB"),
            rows(a).map { it.findViewById<TextView>(R.id.tvfileSize).text.toString() })
    }

    @Test
    fun tappingAFileViewsItThroughTheFileProvider() {
        file("new.vcf", age = 1); file("old.vcf", age = 2); file("x.txt")
        val a = openAfterExport(VCF_FILE)
        shows(a, 1, "new.vcf", "old.vcf")
        // Row 1 is old.vcf, the older file; the tap sends a view intent for its content URI with
        // the vCard type and a read grant.
        tap(a, 1)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri("old.vcf"), view.data)
        assertEquals("text/x-vcard", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun longPressStartsSelectionAndTapsToggleFiles() {
        file("a.txt", age = 1); file("b.txt", age = 2)
        val a = openFromMenu()
        shows(a, 0, "a.txt", "b.txt")
        assertFalse(tools(a))
        // A long press enters selection, selects that row and shows the tools; later taps toggle
        // rows.
        press(a, 0)
        assertTrue(tools(a))
        assertEquals(listOf("a.txt"), selected(a))
        tap(a, 1)
        assertEquals(listOf("a.txt", "b.txt"), selected(a))
        tap(a, 0)
        assertEquals(listOf("b.txt"), selected(a))
        assertTrue(tools(a))
        // Deselecting the last row leaves selection mode and hides the tools, so the next tap
        // opens the file again.
        tap(a, 1)
        assertEquals(emptyList<String>(), selected(a))
        assertFalse(tools(a))
        tap(a, 1)
        assertEquals(uri("b.txt"), shadowOf(a).nextStartedActivity.data)
    }

    @Test
    fun selectAllClearAllAndTabSwitchFollowTheSelectionCount() {
        file("a.txt", age = 1); file("b.txt", age = 2); file("c.txt", age = 3); file("v.vcf")
        val a = openFromMenu()
        shows(a, 0, "a.txt", "b.txt", "c.txt")
        press(a, 0); tap(a, 1)
        // With two of three selected, select-all selects every row; pressed again with all
        // selected, it clears them and leaves selection mode.
        click(a, R.id.ivSelectfiles)
        assertEquals(listOf("a.txt", "b.txt", "c.txt"), selected(a))
        click(a, R.id.ivSelectfiles)
        assertEquals(emptyList<String>(), selected(a))
        assertFalse(tools(a))
        // Selecting all three by hand also makes the button clear rather than select.
        press(a, 2); tap(a, 0); tap(a, 1)
        click(a, R.id.ivSelectfiles)
        assertEquals(emptyList<String>(), selected(a))
        press(a, 1)
        // Switching tab drops the selection: the tools hide, and back on tab 0 nothing is
        // selected.
        tab(a, 1)
        assertFalse(tools(a))
        tab(a, 0)
        assertEquals(emptyList<String>(), selected(a))
    }

    @Test
    fun shareSendsOnlyTheSelectedFiles() {
        file("a.txt", age = 1); file("b.txt", age = 2); file("c.txt", age = 3)
        val a = openFromMenu()
        shows(a, 0, "a.txt", "b.txt", "c.txt")
        // c.txt is selected first and a.txt second, yet the URIs are sent in list order.
        press(a, 2); tap(a, 0)
        click(a, R.id.ivShareFiles)
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals(listOf(uri("a.txt"), uri("c.txt")), sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun deleteAsksFirstThenRemovesExactlyTheSelectedFiles() {
        val files = listOf(file("a.txt", age = 1), file("b.txt", age = 2), file("c.txt", age = 3), file("v.vcf"))
        val a = openFromMenu()
        shows(a, 0, "a.txt", "b.txt", "c.txt")
        press(a, 0); tap(a, 1)
        click(a, R.id.ivDelete)
        // Cancel closes the confirmation and keeps every file and row.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        idle()
        assertTrue(files.all { it.exists() })
        assertEquals(listOf("a.txt", "b.txt", "c.txt"), names(a))
        click(a, R.id.ivDelete)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Delete"), visibleTexts(dialog.findViewById(R.id.tvOk)))
        // Delete removes exactly a.txt and b.txt; c.txt and the vcf file stay, the list refreshes
        // and selection mode ends.
        dialog.findViewById<View>(R.id.tvOk).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf(false, false, true, true), files.map { it.exists() })
        shows(a, 0, "c.txt")
        assertFalse(tools(a))
    }

    @Test
    fun backClearsASelectionElseLeavesTheWayItCame() {
        file("a.txt")
        val a = openFromMenu()
        shows(a, 0, "a.txt")
        press(a, 0)
        // With a selection, back only clears it and the screen stays.
        click(a, R.id.ivBack)
        assertFalse(a.isFinishing)
        assertEquals(emptyList<String>(), selected(a))
        assertFalse(tools(a))
        press(a, 0)
        // Once a tab switch has cleared the selection, back finishes the screen.
        tab(a, 1)
        click(a, R.id.ivBack)
        assertTrue(a.isFinishing)

        val b = openAfterExport(TEXT_FILE)
        shows(b, 0, "a.txt")
        // Opened after an export, back starts MainActivity with CLEAR_TOP instead of only
        // finishing.
        click(b, R.id.ivBack)
        val home = shadowOf(b).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
