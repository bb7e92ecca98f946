// Stand-in for the ad and billing library's logger: plain, writes each message to android.util.Log.
package kd

import android.util.Log
import java.util.Locale

object a_2 {

    private const val TAG = "PremiumHelperStandIn"

    /** Logs [message], formatted with [args] when there are any. */
    fun a(message: String, vararg args: Any?) {
        Log.d(TAG, if (args.isEmpty()) message else String.format(Locale.US, message, *args))
    }
}
