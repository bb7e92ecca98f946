/*
 * Turns incoming Firebase push messages into local notifications, but only for users without an
 * active purchase. Each message first gets an id, then sendOtherNotification reads the title and
 * body from the notification payload. It uses the shared background flag to decide whether a tap
 * should open the splash screen, and posts on a channel named after the package. Data-only
 * messages and those missing a title or body produce nothing.
 */
package com.lorronia.contactconverter.notification.push.service

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorronia.contactconverter.PhUtilsKt
import com.lorronia.contactconverter.application.BaseApplication
import com.lorronia.contactconverter.utils.extensions.showNotification
import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity

import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {

    private var channelId: String? = null
    /**
     * Reassigned on every message, so two messages arriving within the same second share an id.
     */
    private var notificationId: Int = 0

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        channelId = "${packageName}PUSH"
        try {
            // The modulo keeps the seconds count within Int range before toInt, so the id stays
            // non-negative.
            notificationId = (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback id falls in the range 10..9008.
            notificationId = Random().nextInt(8999) + 10
            return sendOtherNotification(message)
        }
        sendOtherNotification(message)
    }

    private fun sendOtherNotification(message: RemoteMessage) {
        if (message.notification == null) {
            return
        }
        val notification = message.notification
        val title: String? = notification?.title
        val body: String? = message.notification?.body

        // If the flag cannot be read, the message is treated as arriving while the app is in the
        // background.
        val isBgRunning: Boolean = try {
            BaseApplication.isAppWentToBg
        } catch (e: ExceptionInInitializerError) {
            e.printStackTrace()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            true
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            true
        }
        // In the foreground, an empty Intent is passed instead of one that targets the splash
        // screen.
        val intent =
            if (isBgRunning) Intent(applicationContext, PHSplashActivity::class.java) else null
        if (!PhUtilsKt.hasActivePurchase()) {
            channelId?.run {
                if (title != null && body != null) {
                    this@FCMIntentService.showNotification(
                        this,
                        notificationId,
                        title,
                        body,
                        intent ?: Intent()
                    )
                }
            }
        }

    }

}
