// Stand-in for the ad and billing library's screens, dialogs and ads: plain, never paid, shows
// nothing, logs what it is asked.
package v6

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentManager
import com.zipoapps.premiumhelper.PremiumHelper
import o6.s_2
import o6.u_2
import k7.b_2 as Settings
import kd.a_2 as StandInLog

object d_2 {

    /** Never set by the app: always false unless a test sets it by reflection. */
    private var purchased = false

    private val settings = Settings()

    /** Whether there is an active purchase. */
    fun e(): Boolean = purchased

    /** Would not count the next app start; only logged. */
    fun f() {
        StandInLog.a("Ignore next app start")
    }

    fun c(): PremiumHelper = PremiumHelper.A.a()

    fun d(): Settings = settings

    /** Would count a happy moment; only logged. */
    fun h(activity: AppCompatActivity, value: Int, happyMomentFrom: Int) {
        asked("Happy moment", activity, value, happyMomentFrom)
    }

    /** Back press on the main screen: nothing is shown, so it is never handled here (false). */
    fun i(activity: Activity): Boolean {
        asked("Main screen back press (not handled)", activity)
        return false
    }

    /** Would count a happy moment on the next screen; only logged. */
    fun j(activity: AppCompatActivity, happyMomentFrom: Int) {
        asked("Happy moment on next activity", activity, happyMomentFrom)
    }

    /** Would show the premium offering; only logged. */
    fun l(activity: Activity, source: String) {
        asked("Premium offering", activity, source)
    }

    /** Would show the privacy policy; only logged. */
    fun m(activity: Activity) {
        asked("Privacy policy", activity)
    }

    /** Would show the rate dialog; only logged. */
    fun o(fm: FragmentManager) {
        StandInLog.a("Rate dialog asked for")
    }

    /** Would show the terms and conditions; only logged. */
    fun p(activity: AppCompatActivity) {
        asked("Terms and conditions", activity)
    }

    private fun asked(what: String, activity: Activity, vararg details: Any?) {
        StandInLog.a(
            "%s asked for: Activity=%s%s",
            what, activity::class.java.simpleName, details.joinToString("") { ", $it" }
        )
    }

    /** Ads. */
    object a_2 {
        /** Would show an interstitial; nothing is shown, so [onDone] (if any) runs at once. */
        fun a(activity: Activity, onDone: Runnable?) {
            asked("Interstitial", activity)
            onDone?.run()
        }

        /** Would show an interstitial on the next activity; only logged. */
        fun b(activity: Activity) {
            asked("Interstitial on next activity", activity)
        }

        /** Would show [ad]; nothing is shown, so [listener] is never told of a reward. */
        fun c(activity: Activity, ad: u_2?, listener: s_2?) {
            asked("Rewarded ad", activity)
        }
    }

    /** Other helpers. */
    object b_2 {
        /** Would open a support email; only logged. */
        fun a(activity: Activity, supportEmail: String, supportEmailVip: String) {
            asked("Support email", activity, supportEmail, supportEmailVip)
        }

        /** Day mode: turns night mode off. */
        fun b() {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        /** Would share the app; only logged. */
        fun c(activity: Activity) {
            asked("Share app", activity)
        }
    }
}
