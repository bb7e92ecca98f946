package com.lorronia.contactconverter

import android.app.Activity
import com.lorronia.contactconverter.activities.MainActivity
import contactsprovider.ContactsStandInProvider
import contactsprovider.loadCsv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: the host's part under Robolectric. The Application is already created; this fills the
 * contacts stand-in from the CSV named by -Dcontacts, starts the manifest's launcher activity,
 * follows it to the screen it opens and prints that screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun startsOnTheHomeScreen() {
        Robolectric.setupContentProvider(ContactsStandInProvider::class.java, "com.android.contacts")
        loadCsv(app.contentResolver, File(System.getProperty("contacts") ?: "stubs/contacts-sample.csv"))
        val launcher: Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val home: Activity = follow(launcher)
        val texts = visibleTexts(home.window.decorView)
        println(texts.joinToString("\n", "--- ${home.javaClass.simpleName} ---\n"))
        assertEquals(MainActivity::class.java, home.javaClass)
        assertTrue(texts.contains(app.getString(R.string.app_name)))
    }
}
