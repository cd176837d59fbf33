/*
 * Adapts the Bigo SDK rewarded video format to FullscreenPlatform as a lazy singleton. It loads
 * and shows like the interstitial path and uses the same mediation ext. It adds one piece of
 * shared state, rewardEarned: show clears it, RewardInteractionListener sets it in onAdRewarded,
 * and isRewardEarned exposes it. Error and close destroy the SDK ad before notifying the caller.
 */
package com.velriren.sdk.business.ad.bigo

import com.velriren.sdk.business.ad1.AdShowRequest
import com.velriren.sdk.business.ad1.FullscreenAd
import com.velriren.sdk.business.ad1.FullscreenListener
import com.velriren.sdk.business.ad1.FullscreenPlatform
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

@Suppress("ConstPropertyName")
class RewardVideoPlatform : FullscreenPlatform() {
    /**
     * One platform instance serves every show, so this reflects only the most recent show.
     */
    override val isRewardEarned: Boolean get() = rewardEarned

    private var rewardEarned = false

    override val networkName: String get() = BigoPlatform.networkName

    override val slotId: String get() = BigoPlatform.rewardSlotId

    override fun load(fn: (FullscreenAd?, Throwable?) -> Unit) {
        val adRequest = RewardVideoAdRequest.Builder().withSlotId(slotId).build()

        val rewardVideoAdLoader = RewardVideoAdLoader.Builder()
            .withExt(BigoPlatform.mediationJson).withAdLoadListener(RewardLoadListener(fn, this))
            .build()

        rewardVideoAdLoader.loadAd(adRequest)
    }

    override fun show(request: AdShowRequest, pad: FullscreenAd, listener: FullscreenListener) {
        // Both casts must hold: a BigoFullscreenAd that wraps another ad type throws
        // ClassCastException.
        val rewardVideoAd = (pad as BigoFullscreenAd).ad as RewardVideoAd
        // Cleared before the listener is attached and show starts, so a reward from an earlier
        // show cannot carry over. For example, after show, rewarded and close, the next show reads
        // false until its own reward arrives.
        rewardEarned = false
        rewardVideoAd.setAdInteractionListener(RewardInteractionListener(rewardVideoAd, listener, this))

        rewardVideoAd.show()
    }

    class RewardLoadListener(
        private val fn: (FullscreenAd?, Throwable?) -> Unit,
        private val platform: RewardVideoPlatform,
    ) : AdLoadListener<RewardVideoAd> {
        override fun onAdLoaded(adLoaded: RewardVideoAd) {
            fn(BigoFullscreenAd(platform, adLoaded), null)
        }

        override fun onError(adError: AdError) {
            fn(null, Exception("code=${adError.code},msg=${adError.message}"))
        }
    }

    class RewardInteractionListener(
        private val ad: RewardVideoAd,
        private val listener: FullscreenListener,
        private val platform: RewardVideoPlatform,
    ) : RewardAdInteractionListener {
        override fun onAdClicked() {
            listener.onClicked(BigoAdEvent(platform, ad))
        }

        override fun onAdError(adError: AdError) {
            ad.destroy()
            listener.onError(Exception("code=${adError.code},msg=${adError.message}"))
        }

        override fun onAdImpression() {
            listener.onImpression(BigoAdEvent(platform, ad))
        }

        override fun onAdOpened() {
            listener.onOpened(BigoAdEvent(platform, ad))
        }

        override fun onAdClosed() {
            ad.destroy()
            listener.onClosed()
        }

        override fun onAdRewarded() {
            // Set before onRewarded, so a listener that reads isRewardEarned inside that callback
            // already sees true.
            platform.rewardEarned = true
            listener.onRewarded()
        }
    }

    companion object {
        /**
         * Same synchronized lazy singleton as the interstitial format.
         */
        private val instance = lazy { RewardVideoPlatform() }

        val lazyInstance: Lazy<RewardVideoPlatform> get() = instance

        val Instance: RewardVideoPlatform get() = instance.value
    }
}
