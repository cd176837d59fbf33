/*
 * Reuses MaxFullscreenAd's load, show and listener wiring, changing only the meta-data key for the
 * ad unit and the SDK interstitial class that is built, shown and checked. The SDK class is
 * written with its full name because it has the same simple name as this class.
 */
package com.velriren.sdk.business.ad1.max

import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.helper.ResourceHelper

/**
 * MAX interstitials: the interstitial format MaxPlatform hands out.
 */
class MaxInterstitialAd : MaxFullscreenAd() {
    override val slotId: String get() = ResourceHelper.getMetaData("velriren_res_AD_MAX_INTER_UNION_ID")

    /**
     * A new SDK interstitial is built for every load.
     */
    override fun create(pad: MaxLoadedAd): Any =
        com.applovin.mediation.ads.MaxInterstitialAd(slotId, ActivityHolder.currentActivity()!!).apply {
            setListener(pad)
            setRevenueListener(pad)
            loadAd()
        }

    override fun showAd(sdkAd: Any, placement: String) =
        (sdkAd as com.applovin.mediation.ads.MaxInterstitialAd).showAd(placement)

    override fun isLoaded(sdkAd: Any): Boolean = (sdkAd as com.applovin.mediation.ads.MaxInterstitialAd).isReady

    companion object {
        @JvmStatic
        val instanceLazy: Lazy<MaxInterstitialAd> = lazy { MaxInterstitialAd() }
    }
}
