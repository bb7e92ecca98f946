// Stand-in for the ad and billing library's entry point: plain, never paid, stores the
// configuration and logs what it is asked.
package com.zipoapps.premiumhelper

import android.app.Application
import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import x6.b_2
import kd.a_2 as StandInLog

class PremiumHelper private constructor(internal val configuration: PremiumHelperConfiguration) {

    private val settings = b_2()
    private val analytics = Analytics()

    /** Would set the price shown for [sku]; only logged. */
    fun y(sku: String, price: String) {
        StandInLog.a("Price asked for: %s = %s", sku, price)
    }

    /** Would set the prices shown for [sku] and its [trialSku]; only logged. */
    fun A(sku: String, price: String, trialSku: String, trialPrice: String) {
        StandInLog.a("Prices asked for: %s = %s, %s = %s", sku, price, trialSku, trialPrice)
    }

    fun M(): b_2 = settings

    fun H(): Analytics = analytics

    /** Would mark onboarding as done; only logged. */
    fun N() {
        StandInLog.a("Onboarding finished")
    }

    companion object A {
        private var instance: PremiumHelper? = null

        /** The helper set up by [b]; throws if [b] has not run. */
        fun a(): PremiumHelper =
            checkNotNull(instance) { "PremiumHelper.A.b(application, config) has not been called" }

        /** Sets up the helper with [config]; a later call replaces it. */
        fun b(application: Application, config: PremiumHelperConfiguration) {
            instance = PremiumHelper(config)
            StandInLog.a("Initialized for %s: %s", application::class.java.simpleName, config)
        }
    }
}
