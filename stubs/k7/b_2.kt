// Stand-in for the ad and billing library's settings screen: plain, never opens a screen, logs what
// it is asked.
package k7

import android.content.Context
import kd.a_2 as StandInLog

class b_2 internal constructor() {

    /** Would open the settings screen; only logged. */
    fun g(context: Context, config: a_2) {
        StandInLog.a(
            "Settings screen asked for: Context=%s, %s", context::class.java.simpleName, config
        )
    }

    /** What the settings screen shows. */
    class a_2 private constructor(
        private val supportEmail: String,
        private val supportEmailVip: String,
    ) {
        override fun toString(): String =
            "SettingsConfig(supportEmail=$supportEmail, supportEmailVip=$supportEmailVip)"

        class a_3(private val supportEmail: String, private val supportEmailVip: String) {
            fun a() = a_2(supportEmail, supportEmailVip)
        }
    }
}
