// Stand-in for the ad and billing library's ad unit configuration: plain, only holds the ids it is
// given so they can be logged; no ad is ever loaded.
package com.zipoapps.ads.config

class AdManagerConfiguration private constructor(private val adUnits: Map<String, String>) {

    override fun toString(): String = "AdManagerConfiguration$adUnits"

    class Builder {
        private val adUnits = linkedMapOf<String, String>()

        fun bannerAd(id: String) = apply { adUnits["banner"] = id }
        fun interstitialAd(id: String) = apply { adUnits["interstitial"] = id }
        fun rewardedAd(id: String) = apply { adUnits["rewarded"] = id }
        fun nativeAd(id: String) = apply { adUnits["native"] = id }
        fun exitBannerAd(id: String) = apply { adUnits["exitBanner"] = id }
        fun exitNativeAd(id: String) = apply { adUnits["exitNative"] = id }
        fun build() = AdManagerConfiguration(adUnits.toMap())
    }
}
