/*
 * Loads and shows AdMob rewarded ads, following the interstitial flow with a reward callback
 * added. load chooses between the configured rewarded unit from AdmobProvider and the test unit,
 * then passes a wrapped RewardedAd or an Exception to fn. show unwraps that AdmobLoadedAd, wires
 * paid, click, open, close and failure events to the FullscreenListener, and displays the ad. One
 * shared instance comes from getInstance.
 */
package com.velriren.sdk.business.ad1.admob

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.ad1.AdShowRequest
import com.velriren.sdk.business.ad1.FullscreenAd
import com.velriren.sdk.business.ad1.FullscreenListener
import com.velriren.sdk.business.ad1.FullscreenPlatform
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.logger.Logger3

class AdmobReward : FullscreenPlatform() {
    override val networkName: String
        get() = AdmobProvider.platformName

    override val slotId: String
        get() = AdmobProvider.rewardUnitId

    /**
     * isEnabled reports this field, which starts false.
     */
    var enabled: Boolean = false

    override fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * pad must be the AdmobLoadedAd from load wrapping a RewardedAd; anything else makes a cast
     * throw ClassCastException.
     */
    override fun show(request: AdShowRequest, pad: FullscreenAd, listener: FullscreenListener) {
        val ad = (pad as AdmobLoadedAd).ad as RewardedAd
        // Each paid event is forwarded as an impression carrying that AdValue. Clicks and opens
        // get a revenue with no value.
        ad.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
            listener.onImpression(
                AdmobRevenue(this, adValue)
            )
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                listener.onClicked(AdmobRevenue(this@AdmobReward))
            }

            override fun onAdDismissedFullScreenContent() {
                listener.onClosed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Show failures become an Exception with the message code=<code>,msg=<message>,
                // the same format load uses.
                listener.onError(Exception("code=" + adError.code + ",msg=" + adError.message))
            }

            override fun onAdShowedFullScreenContent() {
                listener.onOpened(AdmobRevenue(this@AdmobReward))
            }
        }
        // onRewarded comes from this earned-reward listener, separately from dismissal. A dismissed
        // ad may never report it. Throws NullPointerException when no activity is held.
        ad.show(ActivityHolder.currentActivity()!!, OnUserEarnedRewardListener {
            listener.onRewarded()
        })
    }

    override fun load(fn: (FullscreenAd?, Throwable?) -> Unit) {

        val adUnitId: String
        // If BusinessUtil reports AdMob enabled, an empty rewardUnitId ends the load at once with
        // an error and no request. Otherwise an error is logged under this class's simple name and
        // the test unit is requested.
        if (BusinessUtil.isAdmobEnabled(ActivityHolder.currentActivity()!!)) {
            if (slotId.isEmpty()) {
                fn(null, Exception("unionId empty"))
                return
            }
            adUnitId = slotId
        } else {
            Logger3.error(tag = AdmobReward::class.simpleName) { disabledMessage() }
            // AdMob test ad unit
            adUnitId = "ca-app-pub-3940256099942544/5224354917"
        }
        val request = AdRequest.Builder().build()
        // fn gets an AdmobLoadedAd with a null error on success, or null with an Exception on
        // failure.
        RewardedAd.load(ActivityHolder.currentActivity()!!, adUnitId, request, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                fn(null, Exception("code=" + loadAdError.code + ",msg=" + loadAdError.message))
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                fn(AdmobLoadedAd(this@AdmobReward, rewardedAd), null)
            }
        })
    }

    companion object {

        /**
         * lazy defaults to synchronized initialization, so concurrent first callers share one
         * AdmobReward.
         */
        private val instanceLazy = lazy { create() }
        fun getInstance(): AdmobReward {
            return instanceLazy.value
        }

        private fun disabledMessage(): String {
            return "admob enable = false"
        }


        private fun create(): AdmobReward {
            return AdmobReward()
        }
    }
}
