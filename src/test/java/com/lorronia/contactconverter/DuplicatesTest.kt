/*
 * Exercises the duplicate-contact feature from end to end. The path runs from the home Duplicate
 * card to the accounts list with per-account counts, then to an account's screen with duplicates
 * and all-contacts tabs, search, selection, and delete with a vCard backup. Each test seeds the
 * contacts provider, mostly through fill, and walks between screens by clicking views and
 * following the started intent. It idles the main looper after each click so posted UI work runs.
 * Row helpers turn the duplicates RecyclerView into strings, so a whole group and its check state
 * compare in one assertion. The storage folder is wiped before each test because delete writes its
 * backup there.
 */
package com.lorronia.contactconverter

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.content.ContentValues
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lorronia.contactconverter.activities.ContactListActivity
import com.lorronia.contactconverter.activities.MainActivity
import com.lorronia.contactconverter.activities.MergeContactActivity
import com.lorronia.contactconverter.fragments.DuplicateContactFragment
import com.lorronia.contactconverter.utils.extensions.CONTACT_PERMISSION
import com.lorronia.contactconverter.utils.extensions.getStorageDirectory
import contactsprovider.addContact
import ezvcard.Ezvcard
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Duplicate contacts: home card, accounts list, duplicates and all-contacts tabs, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DuplicatesTest {
    /**
     * Two account names: fill puts seven rows under w, two under h and two with no account.
     */
    private val w = "work@mail"
    private val h = "home@mail"

    @Before
    fun clean() {
        File(getStorageDirectory()).deleteRecursively()
    }

    /** "555 01"/"55501" differ exactly but not without spaces; "777" is thrice in w, once in h. */
    private fun fill() = contacts(
        Triple("Zed", "555 01", w), Triple("Amy", "55501", w), Triple("Bea", "55501", w),
        Triple("Cal", "777", w), Triple("Dan", "777", w), Triple("Eve", "777", w),
        Triple("Fox", "888", w), Triple("Hal", "777", h), Triple("Ivy", "900", h),
        Triple("Pat", "123", null), Triple("Pam", "123", null),
    )

    /**
     * Runs main-looper tasks due within one second of fake time, so delayed UI work such as a
     * dialog fade has settled before assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun click(v: View) = v.performClick().also { idle() }
    private fun label(a: Activity) = a.findViewById<TextView>(R.id.tvDelete).text.toString()
    /**
     * The delete button's expected text: the delete label, two spaces, then the number of checked
     * rows.
     */
    private fun dupLabel(n: Int) = app.getString(R.string.delete_duplicate) + "  " + n
    /**
     * Looks for the empty-state view in the list's parent, so it only works where the list and its
     * empty view share that parent.
     */
    private fun emptyOf(rv: View): View =
        (rv.parent as View).findViewById(com.common.module.R.id.llEmptyViewMain)

    /** Home's Duplicate card clicked with permission; the accounts list it opens, kept resumable. */
    private fun accounts(): ActivityController<MergeContactActivity> {
        // Permission is granted before the click, so the card starts the accounts list directly;
        // single fails if the click started anything else too.
        grant(*CONTACT_PERMISSION)
        val home: Activity = launch(Intent(app, MainActivity::class.java))
        click(home.findViewById(R.id.cvDuplicate))
        // Built through a controller rather than follow, so a test can pause, stop and later
        // restart the accounts screen.
        return Robolectric.buildActivity(MergeContactActivity::class.java, started(home).single()).setup()
    }

    /** Activities [a] asked to start, leaving out the system's permission requests. */
    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }
        .filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }.toList()

    /**
     * Each account row yields three texts in order: account name, contact count and duplicate
     * count.
     */
    private fun accountRows(merge: Activity) = visibleTexts(merge.findViewById(R.id.rvContactAccount))

    /** Taps the account row at [index] and opens the list it asks for. */
    private fun open(merge: Activity, index: Int): ContactListActivity {
        // With fill, row 0 is w, row 1 is h and row 2 is the no-account "Phone" row.
        click(merge.findViewById<RecyclerView>(R.id.rvContactAccount).getChildAt(index))
        val list: ContactListActivity = follow(merge)
        // The all-contacts adapter is set only once loading ends, which the tests take as the list
        // being ready.
        waitFor { list.findViewById<RecyclerView>(R.id.rvAllContact).adapter != null }
        return list
    }

    private fun dupList(a: Activity) = a.findViewById<RecyclerView>(R.id.rvDuplicateContact)

    /** Rows of the duplicates list: groups as "Title(size)", children as "Name+" / "Name-". */
    private fun groups(a: Activity) = dupList(a).let { rv ->
        (0 until if (rv.isShown) rv.childCount else 0).map { rv.getChildAt(it) }.map { r ->
            val name = r.findViewById<TextView>(R.id.tvContactName).text
            // Child rows carry a checkbox and group headers don't, which is how the two kinds are
            // told apart; a hidden list yields no rows.
            r.findViewById<CheckBox>(R.id.cbDeleteContact)?.let { "$name" + if (it.isChecked) "+" else "-" }
                ?: "$name(${r.findViewById<TextView>(R.id.tvTotalContact).text})"
        }
    }

    private fun row(a: Activity, text: String): View = dupList(a).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { r ->
            val name = r.findViewById<TextView>(R.id.tvContactName).text.toString()
            // Headers are matched as "Name()", so a header and a child with the same name, such as
            // Bea, are not confused; first fails if no such row is on screen.
            text == if (r.findViewById<View>(R.id.cbDeleteContact) == null) "$name()" else name
        }
    }

    private fun box(a: Activity, name: String) = row(a, name).findViewById<CheckBox>(R.id.cbDeleteContact)

    /**
     * Reads names straight from the provider for one account, apart from the UI, to confirm what
     * delete really removed.
     */
    private fun phoneNames(account: String) = app.contentResolver.query(
        Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME), "account_name=?", arrayOf(account), null
    )!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun duplicateCardListsAccountsCountedExactlyAndOpensTheTappedOne() {
        fill()
        val merge = accounts().get()
        // Exact numbers: "555 01" is not "55501"; "777" thrice adds 2; "777" in h is not counted
        // with w; rows with no account are counted under "Phone".
        assertEquals(
            listOf(w, "7 Contacts", "3", h, "2 Contacts", "0", "Phone", "2 Contacts", "1"),
            accountRows(merge)
        )
        val list = open(merge, 0)
        assertEquals(w, list.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
        // The groups here ignore spaces, so Zed joins Amy and Bea for a size of 3. The account
        // row's count of 3 did not ignore spaces, so the two screens match numbers differently.
        assertEquals(listOf("Bea(3)", "Dan(3)"), groups(list))
    }

    @Test
    fun duplicateCardWithoutPermissionAsksThenContinuesOrExplains() {
        // An empty provider and no permission granted, so the card asks with code 11 and starts
        // nothing.
        contacts()
        val home: MainActivity = launch(Intent(app, MainActivity::class.java))
        click(home.findViewById(R.id.cvDuplicate))
        val ask = shadowOf(home).lastRequestedPermission
        assertEquals(11, ask.requestCode)
        assertArrayEquals(CONTACT_PERMISSION, ask.requestedPermissions)
        assertEquals(listOf<Intent>(), started(home))
        // Two denials, one for each entry of CONTACT_PERMISSION.
        val denied = IntArray(2) { PERMISSION_DENIED }
        // Denied, may ask again: the dialog's Allow asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        home.onRequestPermissionsResult(11, CONTACT_PERMISSION, denied)
        val skipped = ShadowDialog.getLatestDialog()
        // Skip fades its dialog out; one shown meanwhile for a new denial stays.
        skipped.findViewById<View>(R.id.tvSkip).performClick()
        home.onRequestPermissionsResult(11, CONTACT_PERMISSION, denied)
        // Lets Skip's fade finish, so by the check only the skipped dialog has gone.
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(!skipped.isShowing && dialog.isShowing)
        assertEquals(
            app.getString(R.string.contact_permission),
            dialog.findViewById<TextView>(R.id.tvPermissionTitle).text.toString()
        )
        // With the rationale flag true, Allow issues a fresh request, still with code 11, and
        // opens no screen.
        click(dialog.findViewById(R.id.tvAllow))
        assertNotSame(ask, shadowOf(home).lastRequestedPermission)
        assertEquals(11, shadowOf(home).lastRequestedPermission.requestCode)
        assertEquals(listOf<Intent>(), started(home))
        // Denied for good: Allow opens this app's settings page.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, false)
        home.onRequestPermissionsResult(11, CONTACT_PERMISSION, denied)
        idle()
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvAllow))
        val settings = started(home).single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Granted: continues to the accounts list, empty here.
        grant(*CONTACT_PERMISSION)
        // The granted answer opens the accounts list; with no contacts it shows only the not-found
        // text.
        home.onRequestPermissionsResult(11, CONTACT_PERMISSION, IntArray(2) { PERMISSION_GRANTED })
        val merge: MergeContactActivity = follow(home)
        val empty = emptyOf(merge.findViewById(R.id.rvContactAccount))
        assertEquals(listOf(app.getString(R.string.contacts_not_found)), visibleTexts(empty))
    }

    @Test
    fun duplicatesTabGroupsKeepFirstAndHeaderBoxSelectsOrClears() {
        fill()
        val list = open(accounts().get(), 0)
        // Before any group is opened, 4 rows are checked: every child but each group's first, that
        // is Amy, Bea, Dan and Eve.
        assertEquals(dupLabel(4), label(list))
        // Spaces ignored: Zed joins Amy and Bea; the title is the first extra occurrence.
        click(row(list, "Bea()"))
        assertEquals(listOf("Bea(3)", "Zed-", "Amy+", "Bea+", "Dan(3)"), groups(list))
        // Groups open independently, and tapping an open header again closes it.
        click(row(list, "Dan()"))
        assertEquals(listOf("Bea(3)", "Zed-", "Amy+", "Bea+", "Dan(3)", "Cal-", "Dan+", "Eve+"), groups(list))
        click(row(list, "Bea()"))
        assertEquals(listOf("Bea(3)", "Dan(3)", "Cal-", "Dan+", "Eve+"), groups(list))
        // The header box toggles every duplicate: the first click clears all of them, the second
        // checks all but each group's first again.
        val all = list.findViewById<CheckBox>(R.id.checkboxSelect)
        click(all)
        // Bea's group was closed during the toggle; reopening it shows the new box states, so
        // selection is kept in the data rather than in the row views.
        click(row(list, "Bea()"))
        assertEquals(dupLabel(0), label(list))
        assertEquals(listOf("Bea(3)", "Zed-", "Amy-", "Bea-", "Dan(3)"), groups(list))
        click(all)
        click(row(list, "Bea()"))
        assertEquals(dupLabel(4), label(list))
        assertEquals(listOf("Bea(3)", "Zed-", "Amy+", "Bea+", "Dan(3)"), groups(list))
    }

    @Test
    fun checkingTheLastUncheckedRowOfAGroupIsUndone() {
        fill()
        val list = open(accounts().get(), 0)
        click(row(list, "Bea()"))
        // Checking Zed would leave no unchecked row in the group, so the app refuses with a toast
        // and the count stays 4.
        click(box(list, "Zed"))
        assertEquals(app.getString(R.string.one_contact_unselect_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Bea(3)", "Zed-", "Amy+", "Bea+", "Dan(3)"), groups(list))
        assertEquals(dupLabel(4), label(list))
        ShadowToast.reset()
        // Unchecking Amy first lets Zed be checked without a toast; one row goes off and one goes
        // on, so the count stays 4.
        click(box(list, "Amy"))
        click(box(list, "Zed"))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(dupLabel(4), label(list))
        // Now Amy is the group's only unchecked row, so rechecking her is refused the same way.
        click(box(list, "Amy"))
        assertEquals(app.getString(R.string.one_contact_unselect_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Bea(3)", "Zed+", "Amy-", "Bea+", "Dan(3)"), groups(list))
    }

    @Test
    fun searchFiltersGroupsByTitleIgnoringCaseAndClearingBringsAllBack() {
        fill()
        val list = open(accounts().get(), 0)
        // Search opens a toolbar field whose text matches group titles case-insensitively.
        click(list.findViewById(R.id.ivSearch))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.rlToolbarSearch).visibility)
        val search = list.findViewById<TextView>(R.id.edtSearchHomeContacts)
        search.text = "bE"
        waitFor { groups(list) == listOf("Bea(3)") }
        // zed is a child inside Bea's group, not a title, so no group matches.
        search.text = "zed"
        waitFor { groups(list).isEmpty() }
        search.text = ""
        waitFor { groups(list) == listOf("Bea(3)", "Dan(3)") }
        search.text = "dAN"
        waitFor { groups(list) == listOf("Dan(3)") }
        // Cancel brings back all groups at once and hides the search bar.
        click(list.findViewById(R.id.ivCancelSearch))
        assertEquals(listOf("Bea(3)", "Dan(3)"), groups(list))
        assertEquals(View.GONE, list.findViewById<View>(R.id.rlToolbarSearch).visibility)
    }

    @Test
    fun accountWithoutDuplicatesHidesSearchSelectAndDelete() {
        fill()
        // Row 1 is h, which has no duplicates. Search and select become INVISIBLE and keep their
        // space, while delete is GONE.
        val list = open(accounts().get(), 1)
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.ivSearch).visibility)
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.checkboxSelect).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.cvDelete).visibility)
        assertEquals(View.VISIBLE, emptyOf(dupList(list)).visibility)
    }

    @Test
    fun deleteBacksUpAndRemovesExactlyTheCheckedRowsThenCountsAreFresh() {
        fill()
        // The accounts screen is stopped under the list and resumed after delete, to check that
        // its counts are loaded again.
        val accounts = accounts()
        val list = open(accounts.get(), 0)
        accounts.pause().stop()
        val all = list.findViewById<CheckBox>(R.id.checkboxSelect)
        // With every box cleared, delete only shows a toast asking for a selection.
        click(all)
        click(list.findViewById(R.id.cvDelete))
        assertEquals(app.getString(R.string.select_duplicate_contact), ShadowToast.getTextOfLatestToast())
        // Recheck all (Amy, Bea, Dan, Eve), then open Dan's group and uncheck Eve, leaving 3
        // checked.
        click(all)
        click(row(list, "Dan()"))
        click(box(list, "Eve"))
        assertEquals(dupLabel(3), label(list))
        click(list.findViewById(R.id.cvDelete))
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.delete_title), ask.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Confirming writes one backup file first, then deletes; the list screen finishes when
        // done.
        click(ask.findViewById(R.id.tvOk))
        waitFor { list.isFinishing }
        val backups = File(getStorageDirectory(), app.getString(R.string.deleted_contact)).listFiles()!!
        assertEquals(1, backups.size)
        val cards = Ezvcard.parse(backups[0].readText()).all()
        // The backup holds exactly the deleted contacts, one number each, as stored.
        assertEquals(listOf("Amy 55501", "Bea 55501", "Dan 777"),
            cards.map { it.formattedName.value + " " + it.telephoneNumbers.single().text })
        // Zed and Cal are the groups' first rows, Eve was unchecked and Fox never had a duplicate,
        // so these four stay.
        assertEquals(listOf("Zed", "Cal", "Eve", "Fox"), phoneNames(w))
        accounts.restart().resume()
        idle()
        // Counts are worked out again on resume: w has 7 − 3 = 4 contacts, and only Cal and Eve
        // still share 777, so 1 duplicate.
        assertEquals(
            listOf(w, "4 Contacts", "1", h, "2 Contacts", "0", "Phone", "2 Contacts", "1"),
            accountRows(accounts.get())
        )
    }

    @Test
    fun deleteGrantedOnlyAfterTheTapStillAsksFirst() {
        fill()
        val list = open(accounts().get(), 0)
        // WRITE_CONTACTS is taken away after the list has loaded, so delete must request it first.
        shadowOf(app).denyPermissions(WRITE_CONTACTS)
        click(list.findViewById(R.id.cvDelete))
        assertTrue(WRITE_CONTACTS in shadowOf(list).lastRequestedPermission.requestedPermissions)
        grant(WRITE_CONTACTS)
        // The granted result goes to the duplicates fragment with code 11103. The confirmation
        // dialog then shows, but nothing is deleted yet, so all 7 rows of w remain.
        list.supportFragmentManager.fragments.single { it is DuplicateContactFragment }
            .onRequestPermissionsResult(11103, CONTACT_PERMISSION, IntArray(2) { PERMISSION_GRANTED })
        idle()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.delete_title), ask.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(7, phoneNames(w).size)
    }

    @Test
    fun deleteKeepsAContactThatHoldsTheKeptRowAndNothingGoesWithoutABackup() {
        contacts()
        // Ann gets a second phone row with the same number on the same raw contact, so the
        // duplicate lies inside one contact.
        val ann = addContact(app.contentResolver, "Ann", "555 7", w)
        app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, ann); put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); put(Phone.NUMBER, "555 7") })
        // A file where the backup folder goes: the backup can't be written, so nothing is deleted.
        File(getStorageDirectory()).mkdirs()
        val blocker = File(getStorageDirectory(), app.getString(R.string.deleted_contact)).apply { writeText("x") }
        val list = open(accounts().get(), 0)
        click(list.findViewById(R.id.cvDelete))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvOk))
        // The dialog closes without the screen finishing, which shows the failed backup stopped
        // the delete: both of Ann's rows remain.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(list.isFinishing)
        assertEquals(listOf("Ann", "Ann"), phoneNames(w))
        // With the backup written, only the repeated row goes; Ann stays with the first.
        blocker.delete()
        click(list.findViewById(R.id.cvDelete))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvOk))
        waitFor { list.isFinishing }
        assertEquals(listOf("Ann"), phoneNames(w))
    }

    @Test
    fun leavingTheListWhileItLoadsOrBuildingItsPagesAgainListsEachRowOnce() {
        // Opens h's list with background work on a paused executor, runs that work, then destroys
        // the screen; a second visit must still list each row once.
        fill()
        val merge = accounts().get()
        click(merge.findViewById<RecyclerView>(R.id.rvContactAccount).getChildAt(1))
        val tasks = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(tasks)
        // Built from the click's intent directly, because this first screen is driven by hand
        // rather than through open.
        val left = Robolectric.buildActivity(ContactListActivity::class.java, shadowOf(merge).nextStartedActivity).setup()
        tasks.runAll()
        // The queued work has run by now, and idle then lets anything it posted run against the
        // destroyed activity.
        left.pause().stop().destroy()
        idle()
        // Restores the normal executor for the second visit.
        ShadowPausedAsyncTask.reset()
        val list = open(merge, 1)
        // A further granted result with code 11103 builds the pages again, and Hal and Ivy must
        // still appear only once.
        list.onRequestPermissionsResult(11103, CONTACT_PERMISSION, IntArray(2) { PERMISSION_GRANTED })
        waitFor { list.findViewById<RecyclerView>(R.id.rvAllContact).adapter != null }
        click(list.findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(1)!!.view)
        assertEquals(listOf("Hal", "777", "Ivy", "900"), visibleTexts(list.findViewById(R.id.rvAllContact)))
    }

    @Test
    fun allContactsTabListsTheAccountsRowsByNameAlsoForRowsWithoutAccount() {
        fill()
        val merge = accounts().get()
        val list = open(merge, 0)
        // Tab 1 lists all contacts of the account sorted by name, with numbers shown as stored,
        // spaces kept.
        click(list.findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(1)!!.view)
        val rv = list.findViewById<RecyclerView>(R.id.rvAllContact)
        assertEquals(
            listOf("Amy", "55501", "Bea", "55501", "Cal", "777", "Dan", "777", "Eve", "777",
                "Fox", "888", "Zed", "555 01"),
            visibleTexts(rv)
        )
        // "Phone" lists the rows with no account, and its duplicates tab groups them.
        val phone = open(merge, 2)
        assertEquals(listOf("Pam(2)"), groups(phone))
        click(phone.findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(1)!!.view)
        assertEquals(listOf("Pam", "123", "Pat", "123"), visibleTexts(phone.findViewById(R.id.rvAllContact)))
    }
}
