/*
 * One-time worker that schedules NotificationWorkManager to run every 12 hours whenever a network
 * connection is available.
 */
package com.lorronia.contactconverter.notification.workmanager

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class NotificationWorkStart(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {

        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Twelve hours is the repeat interval, and WorkManager may run each period at any point
        // within it.
        val notificationWorkRequest =
            PeriodicWorkRequest.Builder(NotificationWorkManager::class.java, 12, TimeUnit.HOURS)
                .addTag(NotificationWorkManager::class.java.name)
                .setConstraints(constraints)
                .build()

        val workManager = WorkManager.getInstance(applicationContext)
        // The class name serves as the unique work name, and KEEP leaves an already enqueued
        // schedule untouched. Running this worker again therefore neither duplicates nor restarts
        // the 12-hour cycle.
        workManager.enqueueUniquePeriodicWork(
            NotificationWorkManager::class.java.name,
            ExistingPeriodicWorkPolicy.KEEP,
            notificationWorkRequest
        )


        return Result.success()
    }
}
