/*
 * Reuses MaxFullscreenAd's load, show and listener wiring, changing only the meta-data key for the
 * ad unit and the SDK rewarded class.
 */
package com.velriren.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxRewardedAd
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.helper.ResourceHelper

/**
 * MAX rewarded ads: the reward format MaxPlatform hands out.
 */
class MaxRewardAd : MaxFullscreenAd() {
    override val slotId: String get() = ResourceHelper.getMetaData("velriren_res_AD_MAX_REWARD_UNION_ID")

    /**
     * The SDK hands out one rewarded ad per ad unit id, so each load points the listeners of that
     * shared instance at the new MaxLoadedAd.
     */
    override fun create(pad: MaxLoadedAd): Any =
        MaxRewardedAd.getInstance(slotId, ActivityHolder.currentActivity()!!).apply {
            setListener(pad)
            setRevenueListener(pad)
            loadAd()
        }

    override fun showAd(sdkAd: Any, placement: String) = (sdkAd as MaxRewardedAd).showAd(placement)

    override fun isLoaded(sdkAd: Any): Boolean = (sdkAd as MaxRewardedAd).isReady

    companion object {
        @JvmStatic
        val instanceLazy: Lazy<MaxRewardAd> = lazy { MaxRewardAd() }
    }
}
