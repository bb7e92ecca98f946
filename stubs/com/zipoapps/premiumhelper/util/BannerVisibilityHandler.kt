// Stand-in for the ad and billing library's banner handler: plain, shows no banner, logs what it is
// asked.
package com.zipoapps.premiumhelper.util

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import kd.a_2 as StandInLog

object BannerVisibilityHandler {

    /** A screen that has a banner. */
    interface a {
        fun getBanner(): View
        fun hasActivePurchase(): Boolean
        fun getActivity(): AppCompatActivity
        fun getDrawerLayout(): DrawerLayout

        companion object {
            /** Would manage [host]'s banner; only logged. */
            fun a(host: a) {
                StandInLog.a(
                    "Banner handler asked for: Activity=%s, purchased=%s",
                    host.getActivity()::class.java.simpleName,
                    host.hasActivePurchase()
                )
            }
        }
    }
}
