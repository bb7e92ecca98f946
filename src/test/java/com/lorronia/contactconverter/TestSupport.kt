package com.lorronia.contactconverter

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import contactsprovider.ContactsStandInProvider
import contactsprovider.addContact
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the tests: the app, its contacts stand-in, permissions and waiting. */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Registers the contacts stand-in and adds `name, number, account` rows to it. */
fun contacts(vararg rows: Triple<String, String, String?>) {
    Robolectric.setupContentProvider(ContactsStandInProvider::class.java, "com.android.contacts")
    rows.forEach { addContact(app.contentResolver, it.first, it.second, it.third) }
}

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Runs the main looper until [done] holds, letting background work (coroutines, AsyncTask) end. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(5)
    }
}

/** Starts the activity named by [intent] as the system would: create, start, resume, show. */
fun <T : Activity> launch(intent: Intent): T {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The activity the given one asked the system to start, started in turn. */
fun <T : Activity> follow(from: Activity): T = launch(shadowOf(from).nextStartedActivity)

/** Texts of the shown text views under [view], in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
