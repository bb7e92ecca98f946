/*
 * Robolectric tests of the daily notification, of Firebase messages and of the paid state. The
 * home screen enqueues a one-off start request delayed to the next nine o'clock; once run, it sets
 * up a twelve-hour periodic request that posts the notification. Before each test, WorkManager is
 * rebuilt for that test's app on a validated network, so the CONNECTED constraint is met.
 * nineOClock runs the start request at once and polls until the periodic request has a period
 * start time, and posted shows what reached the notification manager. setPaid writes a static
 * purchased field by reflection, and the After hook sets it back to false.
 */
package com.lorronia.contactconverter

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Bundle
import android.view.View
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import com.lorronia.contactconverter.activities.MainActivity
import com.lorronia.contactconverter.notification.push.service.FCMIntentService
import com.lorronia.contactconverter.notification.workmanager.NotificationWorkManager
import com.lorronia.contactconverter.notification.workmanager.NotificationWorkStart
import com.lorronia.contactconverter.utils.extensions.getDelayFromNowTime
import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The daily notification scheduled from the home screen, and Firebase messages. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /** WorkManager and its network tracker are process singletons: bind them to this test's app, online. */
    @Before
    fun freshWorkManagerOnline() {
        // Gives the process the app's own process name before WorkManager is built.
        ShadowApplication.setProcessName(app.applicationInfo.processName)
        // Nulls the static instances so the next getInstance builds a new WorkManager and tracker
        // set for this test's app instead of reusing the previous test's.
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            Trackers::class.java to "sInstance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        // Marks the active network as having internet and as validated, which the periodic
        // request's CONNECTED constraint needs before it may run.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun unpaid() = setPaid(false)

    /**
     * Writes the static boolean field purchased of v6.d_2; null works as the receiver only because
     * the field is static.
     */
    private fun setPaid(paid: Boolean) =
        v6.d_2::class.java.getDeclaredField("purchased").apply { isAccessible = true }.setBoolean(null, paid)

    /**
     * Read afresh on each use, so it reflects everything posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun home(): MainActivity =
        follow(launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))

    /** The stored request (Room refuses the main thread). */
    private fun spec(id: UUID) = CompletableFuture.supplyAsync {
        WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id.toString())
    }.get()

    /**
     * The requests enqueued under the unique name taken from NotificationWorkManager's class name.
     */
    private fun schedule() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationWorkManager::class.java.name).get()

    /** Runs the home screen's pending NotificationWorkStart as WorkManager does once its delay is over. */
    private fun nineOClock(): List<UUID> {
        // single throws unless exactly one start request is enqueued, so a second enqueue that
        // added one would fail here.
        val start = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get()
            .single { it.state == WorkInfo.State.ENQUEUED }.id
        // Starts the request directly by id, skipping its initial delay.
        WorkManagerImpl.getInstance(app).startWork(start.toString())
        waitFor {
            WorkManager.getInstance(app).getWorkInfoById(start).get().state == WorkInfo.State.SUCCEEDED &&
                schedule().any { spec(it.id).periodStartTime > 0 }
        }
        return schedule().map { it.id }
    }

    /**
     * Builds the message straight from a bundle of string keys.
     */
    private fun message(vararg keys: Pair<String, String>) = RemoteMessage(Bundle().apply {
        keys.forEach { putString(it.first, it.second) }
    })

    @Test
    fun homeSchedulesTheDailyNotificationWhichOpensTheApp() {
        // The expected delay is taken before and after opening the home screen, since a minute
        // boundary may pass in between. The stored initial delay must equal one of the two in
        // milliseconds.
        val minutes = getDelayFromNowTime()
        home()
        val start = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get().single()
        assertTrue(spec(start.id).initialDelay in listOf(minutes, getDelayFromNowTime()).map { TimeUnit.MINUTES.toMillis(it) })
        assertTrue(posted.isEmpty())

        // Exactly one periodic request exists after the start runs; it repeats every 12 hours and
        // needs a connection.
        val periodic = nineOClock().single()
        spec(periodic).run {
            assertEquals(TimeUnit.HOURS.toMillis(12), intervalDuration)
            assertEquals(NetworkType.CONNECTED, constraints.requiredNetworkType)
        }
        // That run posted one notification with the app name as title and the fixed description as
        // text.
        val shown = posted.single()
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_description), shown.extras.getString(Notification.EXTRA_TEXT))

        // The tap opens the app, whose home screen enqueues the start again: KEEP leaves the schedule as it is.
        assertTrue(follow<Activity>(launch(shadowOf(shown.contentIntent).savedIntent)) is MainActivity)
        assertEquals(listOf(periodic), nineOClock())
        assertEquals(1, posted.size)
    }

    @Test
    fun firebaseMessagePostsOnlyWithTitleAndBody() {
        val service = Robolectric.buildService(FCMIntentService::class.java).create().get()
        // A data-only message posts nothing, and neither does one with only a title or only a
        // body.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").addData("k", "v").build())
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Only a title"))
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Only a body"))
        assertTrue(posted.isEmpty())

        // With both present, the notification carries them and its tap opens the splash activity.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "News"))
        val shown = posted.single()
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(PHSplashActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun paidHidesThePremiumOfferAndGetsNoNotifications() {
        // While paid, the premium icon and toolbar title hide, the plain app name shows and the
        // drawer's ads-free entry is not visible.
        setPaid(true)
        val home = home()
        listOf(R.id.ivInApp, R.id.tvToolbarTitle).forEach { assertFalse(home.findViewById<View>(it).isShown) }
        assertTrue(home.findViewById<View>(R.id.tvAppName).isShown)
        assertFalse(home.findViewById<NavigationView>(R.id.navItem).menu.findItem(R.id.navAdsFreeVersion).isVisible)
        // Neither the scheduled run nor a full Firebase message posts anything while paid.
        nineOClock()
        Robolectric.buildService(FCMIntentService::class.java).create().get()
            .onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "News"))
        assertTrue(posted.isEmpty())
    }

    @Test
    fun delayRunsToTheNextNineOClock() {
        // Fixes the clock to a set time on one day, with zero milliseconds, and returns the delay
        // in minutes.
        fun at(h: Int, m: Int, s: Int) = getDelayFromNowTime(Calendar.getInstance().apply {
            set(2024, Calendar.MARCH, 10, h, m, s); set(Calendar.MILLISECOND, 0)
        })
        // 8:00 gives 60. 8:59:30 still gives 1, so a part minute counts as a whole. Exactly 9:00
        // gives 1440, a full day and not 0. 23:30 gives 570, which is 9 h 30 min to nine the next
        // morning.
        assertEquals(60L, at(8, 0, 0))
        assertEquals(1L, at(8, 59, 30))
        assertEquals(24 * 60L, at(9, 0, 0))
        assertEquals(9 * 60 + 30L, at(23, 30, 0))
    }
}
