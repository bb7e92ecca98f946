// Stand-in for the ad and billing library's analytics: plain, sends nothing, logs each event.
package com.zipoapps.premiumhelper

import android.os.Bundle
import kd.a_2 as StandInLog

class Analytics internal constructor() {

    /** Would send [event] with [params]; only logged. */
    fun W(event: String, params: Bundle?) {
        StandInLog.a("Analytics event: %s %s", event, params)
    }
}
