/*
 * Sets up process-wide services at startup and exposes the application through a static instance.
 * It also makes the app its own WorkManager configuration provider with debug-level logging. It
 * watches the process lifecycle so that when the whole app stops, a home-button flag on the base
 * activity is raised unless an ad is open.
 */
package com.lorronia.contactconverter.application

import android.app.Application
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.lorronia.contactconverter.PhUtilsKt
import com.lorronia.contactconverter.activities.BaseActivity
import com.lorronia.contactconverter.utils.extensions.isAdOpen
import com.lorronia.contactconverter.utils.extensions.setWindowDimensions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.util.Date
import java.util.Random

class BaseApplication : Application(), LifecycleEventObserver, Configuration.Provider
{
    // Uses whole seconds since the epoch, reduced modulo Int.MAX_VALUE, so two calls in the same
    // second give the same id; if that throws, it falls back to a random value from 10 to 9008.
    fun getUniqueNotificationId(): Int
    {
        var id: Int
        try {
            id = ((Date().time / 1000L) % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            id = Random().nextInt(9999 - 1000) + 10
        }
        return id
    }

    companion object
    {
        var isAppWentToBg = true

        lateinit var instance: BaseApplication
    }

    override fun getWorkManagerConfiguration(): Configuration
    {
        return Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .build()
    }

    override fun onCreate()
    {
        super.onCreate()
        PhUtilsKt.initialize(this)
        PhUtilsKt.setDayMode()

        PDFBoxResourceLoader.init(this)
        // The static instance is assigned only here, so reading it before onCreate runs fails as
        // an uninitialized lateinit.
        instance = this@BaseApplication
        AppPref.initialize(this)
        setWindowDimensions(this)
        setBaseWindowDimensions(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event)
    {
        when (event) {
            Lifecycle.Event.ON_STOP ->
            {
                // ON_STOP from ProcessLifecycleOwner fires when no activity is visible, not on
                // each activity switch.
                if (!isAdOpen)
                    BaseActivity.isHomeClick = true
            }
            else ->
            {

            }
        }
    }
}
