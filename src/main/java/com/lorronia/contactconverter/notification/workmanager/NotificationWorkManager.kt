/*
 * Periodic worker that posts a reminder notification built from the app name and a description
 * string, and skips it when the user has an active purchase. It takes a unique id from the
 * BaseApplication instance and a pending intent from the context extension, and posts on a channel
 * named from the package.
 */
package com.lorronia.contactconverter.notification.workmanager

import android.content.Context

import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.lorronia.contactconverter.PhUtilsKt
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.application.BaseApplication
import com.lorronia.contactconverter.utils.extensions.createPendingIntent
import com.lorronia.contactconverter.utils.extensions.showNotification

class NotificationWorkManager(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val channelId: String = "${context.packageName}ANDROID"
        val intent = context.createPendingIntent()
        val title = context.resources.getString(R.string.app_name)
        val message = context.resources.getString(R.string.notification_description)
        if (!PhUtilsKt.hasActivePurchase()) {
            context.showNotification(
                channelId,
                (applicationContext as BaseApplication).getUniqueNotificationId(),
                title,
                message,
                intent
            )
        }
        // Success is reported even when the notification was skipped, so the work is never
        // retried.
        return Result.success()
    }

}
