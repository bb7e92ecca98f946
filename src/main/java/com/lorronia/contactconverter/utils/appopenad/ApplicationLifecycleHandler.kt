/*
 * Tracks when the app leaves the screen and reports each transition to a MainAppCallBackEvent.
 * onTrimMemory marks the app as backgrounded in AppPref once the UI is hidden. The next resumed
 * activity reads that flag, reports foreground and clears it, so each background period yields at
 * most one foreground call.
 */
package com.lorronia.contactconverter.utils.appopenad

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle

import com.common.module.storage.AppPref

class ApplicationLifecycleHandler(private val mainAppCallBackEvent: MainAppCallBackEvent) :
    Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // A resume with no prior UI_HIDDEN or COMPLETE trim, such as moving between activities,
        // finds the flag false and calls nothing.
        if (AppPref.getInstance().get<Boolean>("IS_APP_IN_BG", false)) {
            mainAppCallBackEvent.appInForeground()
            AppPref.getInstance().setValue("IS_APP_IN_BG", false)
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onLowMemory() {

    }

    override fun onConfigurationChanged(newConfig: Configuration) {

    }

    override fun onTrimMemory(level: Int) {
        when (level) {
            // All other trim levels are ignored and leave the flag unchanged.
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                mainAppCallBackEvent.appInBackground()
                AppPref.getInstance().setValue("IS_APP_IN_BG", true)
            }
        }
    }

}
