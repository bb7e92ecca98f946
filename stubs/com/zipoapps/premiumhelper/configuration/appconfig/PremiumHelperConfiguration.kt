// Stand-in for the ad and billing library's app configuration: plain, keeps the main activity class
// (started by PHSplashActivity) and holds everything else only so it can be logged.
package com.zipoapps.premiumhelper.configuration.appconfig

import android.app.Activity
import androidx.annotation.LayoutRes
import com.zipoapps.ads.config.AdManagerConfiguration
import i7.i_2
import x6.b_2

class PremiumHelperConfiguration private constructor(
    internal val mainActivityClass: Class<out Activity>,
    private val values: Map<String, Any?>,
) {

    override fun toString(): String =
        "PremiumHelperConfiguration(mainActivity=${mainActivityClass.name}, $values)"

    class a_2(isDebug: Boolean) {
        private var mainActivityClass: Class<out Activity>? = null
        private val values = linkedMapOf<String, Any?>("isDebug" to isDebug)

        fun f(mainActivity: Class<out Activity>) = apply { mainActivityClass = mainActivity }
        fun e(mainSku: String) = apply { values["mainSku"] = mainSku }
        fun r(@LayoutRes layout: Int) = apply { values["startLikeProLayout"] = layout }
        fun k(@LayoutRes layout: Int) = apply { values["relaunchLayout"] = layout }
        fun j(@LayoutRes layout: Int) = apply { values["relaunchOneTimeLayout"] = layout }
        fun i(rateConfig: i_2) = apply { values["rateConfig"] = rateConfig }
        fun g(value: Boolean) = apply { values["g"] = value }

        fun a(ads: AdManagerConfiguration, testAds: AdManagerConfiguration?) = apply {
            values["ads"] = ads
            values["testAds"] = testAds
        }

        fun p(value: Long) = apply { values["p"] = value }
        fun <T> l(param: b_2.c_2<T>, value: T) = apply { values[param.name] = value }
        fun q(value: Boolean) = apply { values["q"] = value }
        fun t(value: Boolean) = apply { values["t"] = value }
        fun n(value: Long) = apply { values["n"] = value }
        fun s(termsUrl: String) = apply { values["termsUrl"] = termsUrl }
        fun h(privacyUrl: String) = apply { values["privacyUrl"] = privacyUrl }

        /** Builds the configuration; the main activity must have been given with [f]. */
        fun d(): PremiumHelperConfiguration {
            val main = checkNotNull(mainActivityClass) { "main activity not set: call f(...)" }
            return PremiumHelperConfiguration(main, values.toMap())
        }
    }
}
