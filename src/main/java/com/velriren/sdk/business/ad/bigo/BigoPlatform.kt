/*
 * Holds the Bigo SDK settings that all three formats share. configure must run before the create
 * methods. Each create method returns a platform only when the SDK is enabled and both the app id
 * and that format's slot id are non-empty, and returns null otherwise. initialize then sets
 * consent and starts the SDK with the app id.
 */
package com.velriren.sdk.business.ad.bigo

import com.applovin.sdk.AppLovinSdk
import com.velriren.sdk.business.ad1.AdPlatform
import com.velriren.sdk.business.ad1.FullscreenPlatform
import com.velriren.sdk.business.ad1.SdkPlatform
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.logger.Logger3
import org.json.JSONObject
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions
import sg.bigo.ads.api.AdConfig

@Suppress("ConstPropertyName")
object BigoPlatform : SdkPlatform() {
    override val networkName: String = "bigo"
    override val isEnabled: Boolean = true

    /**
     * Volatile so that ids written by configure are visible to getters that run on other threads.
     */
    @Volatile
    var appId: String = ""

    @Volatile
    var rewardSlotId: String = ""

    @Volatile
    var interSlotId: String = ""

    @Volatile
    var bannerSlotId: String = ""

    /**
     * Built on first access and passed as the loader ext by the interstitial and reward formats.
     * An exception while building it yields an empty string.
     */
    val mediationJson: String by lazy {
        try {
            JSONObject().apply {
                putOpt("mediationName", "max")
                putOpt("mediationVersion", AppLovinSdk.VERSION)
                putOpt("adapterVersion", BigoAdSdk.getSDKVersion())
            }.toString()
        } catch (e: Throwable) {
            ""
        }
    }

    override fun configure(configGet: (String) -> String) {
        appId = configGet("velriren_res_AD_BIGO_APP_ID")
        rewardSlotId = configGet("velriren_res_AD_BIGO_REWARD_UNION_ID")
        interSlotId = configGet("velriren_res_AD_BIGO_INTER_UNION_ID")
        bannerSlotId = configGet("velriren_res_AD_BIGO_BANNER_UNION_ID")
    }

    override fun createRewardPlatform(): FullscreenPlatform? {
        return if (isSdkEnabled() && appId.isNotEmpty() && rewardSlotId.isNotEmpty()) {
            RewardVideoPlatform.lazyInstance.value
        } else {
            null
        }
    }

    override fun createInterstitialPlatform(): FullscreenPlatform? {
        return if (isSdkEnabled() && appId.isNotEmpty() && interSlotId.isNotEmpty()) {
            InterstitialPlatform.lazyInstance.value
        } else {
            null
        }
    }

    /**
     * Unlike the fullscreen formats, each call returns a new instance rather than a shared one.
     */
    override fun createBannerPlatform(): AdPlatform? {
        return if (isSdkEnabled() && appId.isNotEmpty() && bannerSlotId.isNotEmpty()) {
            BannerPlatform()
        } else {
            null
        }
    }

    override fun initialize(index: Int) {
        Logger3.info { "PlatformBigo initSDK-$appId" }

        // Without an app id, neither consent nor SDK initialization happens.
        if (appId.isEmpty()) {
            Logger3.info { "PlatformBigo appId empty" }
            return
        }

        // Needs a live activity: each non-null assertion throws if ActivityHolder has none.
        BigoAdSdk.setUserConsent(ActivityHolder.currentActivity()!!, ConsentOptions.GDPR, true)

        BigoAdSdk.setUserConsent(ActivityHolder.activity!!, ConsentOptions.CCPA, true)

        val config = AdConfig.Builder().setAppId(appId).build()

        BigoAdSdk.initialize(ActivityHolder.activity!!, config) { Logger3.info { "PlatformBigo initialized" } }
    }
}
