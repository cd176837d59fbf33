/*
 * Registers AdMob as an ad SDK. configure copies the interstitial and rewarded unit ids from the
 * config source, and initialize starts MobileAds on the current activity. The create methods hand
 * out the shared AdmobInterstitial or AdmobReward only when the SDK is enabled and the matching id
 * is non-empty. configure must therefore run before them, or they return null.
 */
package com.velriren.sdk.business.ad1.admob

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.velriren.sdk.business.ad1.AdPlatform
import com.velriren.sdk.business.ad1.FullscreenPlatform
import com.velriren.sdk.business.ad1.SdkPlatform
import com.velriren.sdk.common.ActivityHolder

object AdmobProvider: SdkPlatform() {

    val platformName: String = "admob"
    private val enabled: Boolean = true


    /**
     * Volatile, so an id written by configure on one thread is seen by the create methods and by
     * load on another thread.
     */
    @Volatile
    var interUnitId = ""

    @Volatile
    var rewardUnitId = ""

    override val isEnabled: Boolean get() = enabled

    override
    fun createBannerPlatform(): AdPlatform? =
        null

    override
    fun createInterstitialPlatform(): FullscreenPlatform? =
        if (isSdkEnabled() && interUnitId.isNotEmpty()) {
            AdmobInterstitial.getInstance()
        } else {
            null
        }

    override val networkName: String
        get() = platformName


    override
    fun createRewardPlatform(): FullscreenPlatform? =
        if (isSdkEnabled() && rewardUnitId.isNotEmpty()) {
            AdmobReward.getInstance()
        } else {
            null
        }

    override fun configure(configGet: (String) -> String) {

        this.rewardUnitId = configGet("velriren_res_AD_ADMOB_REWARD_UNION_ID")
        this.interUnitId = configGet("velriren_res_AD_ADMOB_INTER_UNION_ID")


    }

    override fun initialize(flags: Int) {


        val activity = ActivityHolder.currentActivity()!!



        MobileAds.initialize(activity) { onInitialized(it) }
    }

    fun onInitialized(status: InitializationStatus) {

    }
}
