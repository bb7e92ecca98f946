/*
 * Gathers the app's calls into the PremiumHelper library in one object. initialize builds a
 * PremiumHelperConfiguration from string, layout and color resources plus the rate and ad settings
 * made by the private builders, passes it to PremiumHelper.A.b, and then sets more values through
 * PremiumHelper.A.a(). Most other methods pass their arguments straight to static calls on d_2 or
 * its nested a_2 and b_2. The three ad methods log the activity's simple class name through a_2.a
 * and make the ad call only while hasActivePurchase returns false.
 */
package com.lorronia.contactconverter

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.lorronia.contactconverter.activities.MainActivity
import com.zipoapps.ads.config.AdManagerConfiguration
import com.zipoapps.premiumhelper.PremiumHelper
import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration

import i7.i_2
import i7.l_2

import k7.b_2

import kd.a_2

import o6.s_2
import o6.u_2

import v6.d_2

object PhUtilsKt {

    /**
     * Each of the six ad unit ids comes from its own string resource, so the exit banner and exit
     * native units can differ from the plain banner and native ones.
     */
    private fun getAdMobConfig(context: Context): AdManagerConfiguration {
        return AdManagerConfiguration.Builder().bannerAd(context.getString(R.string.ph_banner_ad_id))
            .interstitialAd(context.getString(R.string.ph_interstitial_ad_id))
            .rewardedAd(context.getString(R.string.ph_rewarded_ad_id))
            .nativeAd(context.getString(R.string.ph_native_ad_id))
            .exitBannerAd(context.getString(R.string.ph_exit_banner_ad_id))
            .exitNativeAd(context.getString(R.string.ph_exit_native_ad_id))
            .build()
    }

    /**
     * Built anew on every openPHSettingsActivity call from the regular and VIP support email
     * strings, in that order.
     */
    private fun getPHSettingsConfig(context: Context): b_2.a_2 {
        return b_2.a_2.a_3(
            context.getString(R.string.ph_support_email),
            context.getString(R.string.ph_support_email_vip)
        ).a()
    }

    /**
     * Passes x6.b_2.f_2.STARS, l_2.b_2.VALIDATE_INTENT, a nested i_2.b_2 that carries
     * R.color.ph_cta_color, the literal 3 and both support email strings; initialize hands the
     * result to the builder's i call.
     */
    private fun getRateConfig(context: Context): i_2 {
        return i_2.a_2().d(x6.b_2.f_2.STARS).b(l_2.b_2.VALIDATE_INTENT)
            .c(i_2.b_2.a_2().b(R.color.ph_cta_color).a())
            .e(3)
            .f(context.getString(R.string.ph_support_email))
            .g(context.getString(R.string.ph_support_email_vip)).a()
    }

    fun hasActivePurchase(): Boolean {
        return d_2.e()
    }

    fun ignoreNextAppStart() {
        d_2.f()
    }

    fun initialize(application: Application) {
        val ph = PremiumHelper.A
        // The builder receives MainActivity as its class argument, the main SKU string, three
        // layout resources, the rate config and the ad config, with null as the ad call's second
        // argument.
        val config = PremiumHelperConfiguration.a_2(false).f(MainActivity::class.java)
            .e(application.getString(R.string.ph_main_sku))
            .r(R.layout.activity_start_like_pro_x_to_close)
            .k(R.layout.activity_relaunch_premium)
            .j(R.layout.activity_relaunch_premium_one_time)
            .i(getRateConfig(application))
            .g(true)
            .a(getAdMobConfig(application), null)
        // The chain continues on the same builder, and the d call at its end produces the value
        // given to PremiumHelper.
        val phConfig = config.p(30L).l(x6.b_2.Q, true).q(false).t(false)
        val phLibConfig =
            phConfig.n(120L).s(application.getString(R.string.ph_terms_link))
                .h(application.getString(R.string.ph_privacy_policy_link)).d()
        // The configuration is handed over before the ph.a() calls that follow in this method.
        ph.b(application, phLibConfig)

        // The literal strings here and in the A call below are passed as they stand, paired with
        // the main SKU resource.
        ph.a().y(application.getString(R.string.ph_main_sku), "666USD")
        ph.a().M().v(x6.b_2.H, 10000L)
        ph.a().A(
            application.getString(R.string.ph_main_sku),
            "$123",
            "gifenvideo_premium_v1_100_trial_7d_yearly",
            "$456",
        )
    }

    /**
     * Logs the activity's simple class name, then calls d_2.h with the literal -1 and
     * happyMomentFrom, which defaults to 500.
     */
    fun onHappyMoment(appCompatActivity: AppCompatActivity, happyMomentFrom: Int = 500) {
        a_2.a("onHappyMoment: Activity=%s", appCompatActivity::class.java.simpleName)
        d_2.h(appCompatActivity, -1, happyMomentFrom)
    }

    fun onMainActivityBackPressed(activity: Activity): Boolean {
        return d_2.i(activity)
    }

    fun openPHSettingsActivity(context: Context) {
        d_2.d().g(context, getPHSettingsConfig(context))
    }

    fun sendAnalyticsEvent(event: String) {
        PremiumHelper.A.a().H().W(event, null)
    }

    fun sendEmail(activity: Activity) {
        d_2.b_2.a(
            activity,
            activity.getString(R.string.ph_support_email),
            activity.getString(R.string.ph_support_email_vip)
        )
    }

    fun setDayMode() {
        d_2.b_2.b()
    }

    fun setOnboardingFinished() {
        d_2.c().N()
    }

    fun shareMyApp(activity: Activity) {
        d_2.b_2.c(activity)
    }

    fun showHappyMomentOnNextActivity(appCompatActivity: AppCompatActivity, happyMomentFrom: Int = 500) {
        d_2.j(appCompatActivity, happyMomentFrom)
    }

    fun showInterstitialAd(activity: Activity) {
        a_2.a(
            "InterstitialAd: showInterstitialAd(): Activity=%s",
            activity::class.java.simpleName
        )
        // The log line runs on every call, and only the ad call is skipped when hasActivePurchase
        // returns true; the next two ad methods follow the same pattern.
        if (!hasActivePurchase()) {
            d_2.a_2.a(activity, null)
        }
    }

    fun showInterstitialAdOnNextActivity(activity: Activity) {
        a_2.a(
            "InterstitialAd: showInterstitialAdOnNextActivity(): Activity=%s",
            activity::class.java.simpleName
        )
        if (!hasActivePurchase()) {
            d_2.a_2.b(activity)
        }
    }

    fun showPremiumOffering(activity: Activity, source: String = "") {
        d_2.l(activity, source)
    }

    fun showPrivacyPolicy(activity: Activity) {
        d_2.m(activity)
    }

    fun showRateDialog(fm: FragmentManager) {
        d_2.o(fm)
    }

    fun showRewardedAd(activity: Activity, rewardedAd: u_2?, listener: s_2?) {
        a_2.a(
            "InterstitialAd: showRewardedAd(): Activity=%s",
            activity::class.java.simpleName
        )
        if (!hasActivePurchase()) {
            d_2.a_2.c(
                activity,
                rewardedAd,
                listener
            )
        }
    }

    fun showTermsAndConditions(appCompatActivity: AppCompatActivity) {
        d_2.p(appCompatActivity)
    }
}
