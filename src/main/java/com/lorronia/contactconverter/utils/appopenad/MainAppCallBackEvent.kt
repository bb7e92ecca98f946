package com.lorronia.contactconverter.utils.appopenad

/**
 * This class is used to get application background foreground callback
 */
interface  MainAppCallBackEvent {

    /**
     * Triggered from onTrimMemory; the foreground callback comes on the next activity resume.
     */
    fun appInBackground()
    fun appInForeground()
}
