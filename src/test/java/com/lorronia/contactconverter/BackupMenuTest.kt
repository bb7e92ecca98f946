/*
 * Drives the backup menu through its cards and the contact permissions those cards need. The menu
 * is reached from the home screen's backup card. Small Activity extensions wrap the shadow's last
 * permission request: they feed results back through onRequestPermissionsResult and read started
 * intents while skipping the system's permission-prompt intents. Each test runs a fixed order:
 * click a card, check the request code, answer, then check the next started screen. Each step
 * reads state left by the one before. Permissions are granted in the app before a granted answer
 * is delivered, so the app's own check agrees with the answer.
 */
package com.lorronia.contactconverter

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.view.View
import com.lorronia.contactconverter.activities.*
import com.lorronia.contactconverter.utils.extensions.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The backup menu (ContactBackupActivity): its cards, and the storage permission they need. */
@RunWith(RobolectricTestRunner::class)
class BackupMenuTest {
    /**
     * The two permissions every request here must ask for, read then write; requested compares
     * them element by element in this order.
     */
    private val perms = arrayOf(READ_CONTACTS, WRITE_CONTACTS)

    /**
     * Starts from the home screen rather than the menu itself, so the home card's click and the
     * intent it sends are part of every test.
     */
    private fun menu(): ContactBackupActivity {
        val home = launch<MainActivity>(Intent(app, MainActivity::class.java))
        home.findViewById<View>(R.id.cvBackup).performClick()
        return follow(home)
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reuses the last request's code and permission list, so the given results must line up with
     * perms: two entries, read then write.
     */
    private fun Activity.answer(vararg results: Int) {
        val request = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    /** Checks that the permissions were asked for with [code], in a new request when [before] is given. */
    private fun Activity.requested(code: Int, before: Any? = null) {
        val request = shadowOf(this).lastRequestedPermission
        // With before left null this only fails when no request was made at all; given an earlier
        // request object, it proves a fresh request was issued.
        assertNotSame(before, request)
        assertEquals(code, request.requestCode)
        assertArrayEquals(perms, request.requestedPermissions)
    }

    /** The next screen this activity started, past the system's permission prompts. */
    private fun Activity.next(): Intent? = generateSequence { shadowOf(this).nextStartedActivity }
        .firstOrNull { it.action != ACTION_REQUEST_PERMISSIONS }

    /**
     * Fails with a null pointer rather than an assertion when nothing was started; the check
     * compares full class names.
     */
    private fun Activity.opened(type: Class<*>): Intent = next()!!.also { assertEquals(type.name, it.component!!.className) }

    /** Answers with [results], checks the denial dialog and taps its Allow. */
    private fun Activity.denyThenAllow(vararg results: Int) {
        answer(*results)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog must show both the title and the message strings; the collected texts become
        // the failure message, so a mismatch shows what was on screen.
        val texts = visibleTexts(dialog.window!!.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf(getString(R.string.contact_storage_permission),
            getString(R.string.contact_storage_permission_msg))))
        dialog.findViewById<View>(R.id.tvAllow).performClick()
        // Allow must close the dialog before the next step, which then checks for either a new
        // request or a settings intent.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun withPermissionEachCardOpensItsScreen() {
        // Granted before the menu opens, so no card may ask; the last assertion checks that no
        // permission request was made at all.
        grant(*perms)
        val menu = menu()
        // The PDF, text and vCard cards all open the same ContactActivity and differ only in the
        // FILE_TYPE extra.
        for ((card, type) in listOf(R.id.cvPdf to PDF_FILE, R.id.cvText to TEXT_FILE, R.id.cvVcf to VCF_FILE)) {
            menu.click(card)
            assertEquals(type, menu.opened(ContactActivity::class.java).getStringExtra(FILE_TYPE))
        }
        menu.click(R.id.clSavedFiles)
        // Saved files opens with isComeFromSaveFile true; the false default makes a missing extra
        // fail.
        assertTrue(menu.opened(ShowAllSavedFileActivity::class.java).getBooleanExtra(isComeFromSaveFile, false))
        assertNull(shadowOf(menu).lastRequestedPermission)
    }

    @Test
    fun createFlowAsksWithCode10ThenGrantContinuesAndDenialOffersRetryOrSettings() {
        val menu = menu()
        menu.click(R.id.cvVcf)
        // The create cards ask with code 10, and nothing is started until an answer arrives.
        menu.requested(10)
        assertNull(menu.next())
        grant(*perms)
        menu.answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals(VCF_FILE, menu.opened(ContactActivity::class.java).getStringExtra(FILE_TYPE))

        // Revoked again for a second round; first keeps the request object so the re-request after
        // Allow can be told apart from it.
        shadowOf(app).denyPermissions(*perms)
        menu.click(R.id.cvPdf)
        val first = shadowOf(menu).lastRequestedPermission
        // With the rationale flag true, the denial dialog's Allow asks again with the same code
        // 10.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        menu.denyThenAllow(PERMISSION_DENIED, PERMISSION_DENIED)
        menu.requested(10, first)

        // With the rationale flag false, Allow opens this app's details page in system Settings
        // instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, false)
        menu.denyThenAllow(PERMISSION_DENIED, PERMISSION_DENIED)
        val settings = menu.next()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Granted while Settings is open. On return, even with RESULT_CANCELED, the menu checks
        // again and opens the PDF screen, so the last card tapped is remembered.
        grant(*perms)
        shadowOf(menu).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(PDF_FILE, menu.opened(ContactActivity::class.java).getStringExtra(FILE_TYPE))
    }

    @Test
    fun savedFilesFlowAsksWithCode11AndComesBackToSavedFiles() {
        val menu = menu()
        menu.click(R.id.clSavedFiles)
        menu.requested(11)
        // One grant and one denial still count as a denial. No rationale flag is set in this test,
        // so Allow goes straight to Settings.
        menu.denyThenAllow(PERMISSION_GRANTED, PERMISSION_DENIED)
        val settings = menu.next()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        val before = shadowOf(menu).lastRequestedPermission
        // Coming back from Settings still without permission makes the menu ask again, with code
        // 11 and a new request object.
        shadowOf(menu).receiveResult(settings, Activity.RESULT_CANCELED, null)
        menu.requested(11, before)
        grant(*perms)
        menu.answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertTrue(menu.opened(ShowAllSavedFileActivity::class.java).getBooleanExtra(isComeFromSaveFile, false))
    }
}
