/*
 * Robolectric tests that start the app from its launcher intent and check the state set up at
 * start, the home screen's drawer and icons, back press, the home-click flag, the pending-purchase
 * and update dialogs, and the exit screen. Most tests call home() first, which stores the reached
 * MainActivity in the home field; drawerOpen, frames and the tap helpers read that field, so they
 * must not run before it. A tap climbs from a matched text to the nearest clickable ancestor and
 * clicks it. It then advances the main looper by a second of drawn frames so drawer slides finish
 * before asserts. Calls into the premium and ads layer are checked through the last message
 * asked() reads from the log.
 */
package com.lorronia.contactconverter

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import androidx.startup.InitializationProvider
import com.common.module.storage.AppPref
import com.lorronia.contactconverter.activities.BaseActivity
import com.lorronia.contactconverter.activities.ExitActivity
import com.lorronia.contactconverter.activities.MainActivity
import com.lorronia.contactconverter.application.BaseApplication
import com.lorronia.contactconverter.utils.extensions.SCREEN_WIDTH
import com.lorronia.contactconverter.utils.extensions.isAdOpen
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.time.Duration

/** The start, the home screen and the exit screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Runs after each test because both flags are static and would carry one test's state into the
     * next; a left-over isAdOpen = true would stop the home-click marking checked below.
     */
    @After
    fun reset() {
        isAdOpen = false
        BaseActivity.isHomeClick = false
    }

    /**
     * Rebuilt on each read; the !! throws if the package manager finds no launcher activity for
     * the package.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private lateinit var home: MainActivity

    /**
     * Launches the launcher activity, follows it to the MainActivity it leads to, and keeps that
     * activity in home for the later helpers.
     */
    private fun home() = follow<MainActivity>(launch<Activity>(launcher)).also { home = it }

    /**
     * Checks the start edge, the side the ivEnd icon opens.
     */
    private fun drawerOpen() = home.findViewById<DrawerLayout>(R.id.dlNavigationMenu).isDrawerOpen(START)

    /** What the ad and billing stand-in was last asked for. */
    private fun asked() = ShadowLog.getLogsForTag("PremiumHelperStandIn").last().msg

    /**
     * Flattens the tree depth-first with each parent before its children, so tap matches the first
     * text in layout order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Runs the main looper for a second, drawing frames as the display would, so the drawer's slides end. */
    private fun frames() {
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // 50 rounds of 20 ms make 1000 ms; the 1×1 bitmap is enough because no pixels are checked.
        repeat(50) {
            home.window.decorView.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Taps the clickable view under [root] showing [text] (or [root] itself). */
    private fun tap(root: View, text: String? = null) {
        // Without text the root itself is used; otherwise first throws NoSuchElementException when
        // no TextView's text matches exactly.
        var v = if (text == null) root else views(root).first { it is TextView && it.text.toString() == text }
        // Labels are often not clickable themselves. If no ancestor has a listener, the cast fails
        // once the parent is no longer a View.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        frames()
    }

    private fun tap(id: Int) = tap(home.findViewById<View>(id))

    /**
     * Opens the drawer with the ivEnd icon, then taps the menu entry whose text is the given
     * string resource.
     */
    private fun drawerItem(title: Int) {
        tap(R.id.ivEnd)
        tap(home.findViewById(R.id.navItem), app.getString(title))
    }

    /**
     * Returns the dialog that was tapped, so callers can check whether the button dismissed it.
     */
    private fun dialogButton(text: Int) = ShadowDialog.getLatestDialog().also { tap(it.window!!.decorView, app.getString(text)) }

    @Test
    fun startSetsUpTheAppAndShowsTheHomeScreen() {
        // The earliest message under the tag must be the initialisation from BaseApplication, so
        // that set-up runs at application start, before any screen.
        assertTrue(ShadowLog.getLogsForTag("PremiumHelperStandIn")[0].msg.startsWith("Initialized for BaseApplication"))
        assertSame(app, BaseApplication.instance)
        assertTrue(PDFBoxResourceLoader.isReady())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // Both modules' SCREEN_WIDTH must already hold the display width.
        assertEquals(app.resources.displayMetrics.widthPixels, SCREEN_WIDTH)
        assertEquals(app.resources.displayMetrics.widthPixels, com.common.module.utils.SCREEN_WIDTH)

        home()
        val texts = visibleTexts(home.window.decorView)
        assertTrue(texts.containsAll(listOf(R.string.contact_backup, R.string.duplicate_contact).map(app::getString)))
        listOf(R.id.tvToolbarTitle, R.id.ivEnd, R.id.ivInApp, R.id.ivRateHome)
            .forEach { assertTrue(home.findViewById<View>(it).isShown) }
        // With the permission not yet granted, the home screen asks for exactly the notification
        // permission and shows no dialog.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun homeDrawerIconsAndBackReachTheirTargets() {
        home()
        // Drops the activities started while opening, so later nextStartedActivity reads see only
        // intents from the update dialog.
        shadowOf(home).clearNextStartedActivities()
        tap(R.id.ivEnd)
        assertTrue(drawerOpen())
        // Back with the drawer open only closes it; frames lets the close slide end before the
        // check.
        home.onBackPressed()
        frames()
        assertFalse(drawerOpen() || home.isFinishing)

        // Maps each drawer title to the start of the message logged for it; every tap must also
        // close the drawer.
        mapOf(R.string.nav_ads_free_version to "Premium offering asked for: Activity=MainActivity, side_menu",
            R.string.nav_more_settings to "Settings screen asked for: Context=MainActivity",
            R.string.nav_rate_app to "Rate dialog asked for",
            R.string.nav_share_app to "Share app asked for: Activity=MainActivity").forEach { (item, target) ->
            drawerItem(item)
            assertFalse(drawerOpen())
            assertTrue(asked().startsWith(target))
        }
        // Update now dismisses the dialog and opens the market: page for this package; later
        // dismisses it and starts nothing.
        drawerItem(R.string.nav_check_update)
        assertFalse(drawerOpen())
        assertFalse(dialogButton(R.string.update_now).isShowing)
        assertEquals("market://details?id=${app.packageName}", shadowOf(home).nextStartedActivity.dataString)
        drawerItem(R.string.nav_check_update)
        assertFalse(dialogButton(R.string.later).isShowing)
        assertNull(shadowOf(home).nextStartedActivity)

        tap(R.id.ivInApp)
        assertEquals("Premium offering asked for: Activity=MainActivity, main_activity", asked())
        tap(R.id.ivRateHome)
        assertEquals("Rate dialog asked for", asked())

        // A first back only shows the tap-again toast; a second right after it finishes the
        // activity.
        home.onBackPressed()
        assertEquals(app.getString(R.string.tap_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun secondBackLeavesOnlyWithinOneAndAHalfSeconds() {
        home()
        home.onBackPressed()
        // 1600 ms is past the 1.5 s window, so this back counts as a first press again and shows a
        // second toast.
        Thread.sleep(1600)
        home.onBackPressed()
        assertFalse(home.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        // 1000 ms later is inside the window opened by the previous press, so this third back
        // finishes.
        Thread.sleep(1000)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun goingToTheBackgroundMarksTheHomeClickUnlessAnAdIsOpen() {
        // The intent the launcher activity started is the one that leads to MainActivity, so
        // building from it keeps the extras the app passes.
        val next = shadowOf(launch<Activity>(launcher)).nextStartedActivity
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        fun background() {
            // Pause and stop as when the user leaves, then a second of looper time so delayed
            // main-thread work runs.
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        background()
        assertTrue(BaseActivity.isHomeClick)
        controller.restart().resume()
        assertFalse(BaseActivity.isHomeClick)
        // While an ad is open, leaving the app must not mark a home click.
        isAdOpen = true
        background()
        assertFalse(BaseActivity.isHomeClick)
    }

    @Test
    fun pendingPurchaseShowsItsDialogAndAGrantedPermissionIsNotAskedFor() {
        // A stored pending purchase makes the home screen open its pending dialog; with the
        // permission already granted, no request is made.
        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", true)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        home()
        assertNull(shadowOf(home).lastRequestedPermission)
        val pending = ShadowDialog.getLatestDialog()
        assertTrue(visibleTexts(pending.window!!.decorView).contains(app.getString(R.string.purchase_pending_title)))
        // The dialog ignores back and stays shown; only OK dismisses it.
        pending.onBackPressed()
        assertTrue(pending.isShowing)
        assertFalse(dialogButton(R.string.ok).isShowing)
    }

    @Test
    fun updateNowFallsBackToTheWebStorePage() {
        home()
        // With activity checks on, starting an intent nothing resolves throws. The test expects
        // the app to handle that: the market: link fails and nothing is recorded as started.
        shadowOf(app).checkActivities(true)
        shadowOf(home).clearNextStartedActivities()
        drawerItem(R.string.nav_check_update)
        assertFalse(dialogButton(R.string.update_now).isShowing)
        assertNull(shadowOf(home).nextStartedActivity)

        // A browser activity for https views lets the fallback resolve, so update now then opens
        // the store's web page.
        val browser = ComponentName("web.browser", "web.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        drawerItem(R.string.nav_check_update)
        dialogButton(R.string.update_now)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}",
            shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun exitScreenFillsTheWindowNoAndBackCloseItYesEndsTheProcess() {
        // Each call builds and sets up a fresh ExitActivity, so each path starts from a new
        // screen.
        fun exit() = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
        val no = exit()
        assertEquals(MATCH_PARENT to MATCH_PARENT, no.window.attributes.run { width to height })
        no.findViewById<View>(R.id.btnNo).performClick()
        assertTrue(no.isFinishing)
        val back = exit()
        back.onBackPressed()
        assertTrue(back.isFinishing)

        // exitProcess would end the test JVM: a security manager stops it there and keeps the status.
        val yes = exit()
        var status: Int? = null
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, including the one needed to clear the manager
            // in finally.
            override fun checkPermission(perm: Permission) {}
            // Records the code and throws, so exitProcess stops here instead of ending the JVM.
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException()
            }
        })
        try {
            yes.findViewById<View>(R.id.btnYes).performClick()
        } catch (expected: SecurityException) {
        } finally {
            // Cleared in finally so later tests run without the manager.
            System.setSecurityManager(null)
        }
        assertTrue(yes.isFinishing)
        // Yes finishes the screen and ends the process with status 0.
        assertEquals(0, status)
    }
}
