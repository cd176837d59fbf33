/*
 * Adapts the Bigo SDK banner format to AdPlatform. load requests one BANNER-size ad for the
 * configured slot, and BannerLoadListener turns the result into either a BannerPad or an Exception
 * for the caller's callback. show takes that pad back, reports revenue on each impression through
 * BannerBid and places the ad view with FallbackAd at the given position. destroy hides that
 * position and then destroys the ad.
 */
package com.velriren.sdk.business.ad.bigo

import android.view.Gravity
import android.widget.FrameLayout
import com.velriren.sdk.business.ad1.AdEventTracker
import com.velriren.sdk.business.ad1.AdPlatform
import com.velriren.sdk.business.ad1.AdRevenue
import com.velriren.sdk.business.ad1.AdSettings
import com.velriren.sdk.business.ad1.AdSettings.AdPosition
import com.velriren.sdk.business.ad1.FallbackAd
import com.velriren.sdk.business.ad1.LoadedAd
import com.velriren.sdk.common.logger.Logger3
import kotlinx.atomicfu.atomic
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

class BannerPlatform : AdPlatform() {

    override val networkName: String get() = BigoPlatform.networkName

    override val slotId: String get() = BigoPlatform.bannerSlotId

    /**
     * Returns at once. fn is called later with either a pad or an Exception built from the SDK
     * error code and message, never both.
     */
    override fun load(fn: (LoadedAd?, Throwable?) -> Unit) {
        val adRequest = BannerAdRequest.Builder().withSlotId(slotId).withAdSizes(AdSize.BANNER).build()

        val bannerAdLoader = BannerAdLoader.Builder()
            .withAdLoadListener(BannerLoadListener(fn, this)).build()

        bannerAdLoader.loadAd(adRequest)
    }

    /**
     * pad must be a BannerPad, or the cast throws ClassCastException.
     */
    override fun show(pad: LoadedAd, position: AdPosition) {
        val ad = (pad as BannerPad).ad

        ad.setAdInteractionListener(object : AdInteractionListener {
            override fun onAdClicked() {
                Logger3.info { "BigoBanner onAdClicked" }
            }

            override fun onAdError(error: AdError) {
                Logger3.warn { "BigoBanner onAdError,code=${error.code},msg=${error.message}" }
            }

            override fun onAdImpression() {
                // Uses the AdSettings ad info and placement that are current at impression time,
                // not those from load time.
                AdEventTracker.trackAdRevenue(AdSettings.adInfo.value, BannerBid(ad), AdSettings.placement.value)
                Logger3.info { "BigoBanner onAdImpression" }
            }

            override fun onAdOpened() {
                Logger3.info { "BigoBanner onAdOpened" }
            }

            override fun onAdClosed() {
                Logger3.info { "BigoBanner onAdClosed" }
            }
        })

        // Centered WRAP_CONTENT keeps the banner at its own size inside a FrameLayout parent.
        ad.adView().layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        )

        FallbackAd.instance.show(ad.adView(), position)
    }

    override fun destroy(pad: LoadedAd, position: AdPosition) {
        FallbackAd.instance.hide(position)
        (pad as BannerPad).ad.destroy()
    }

    inner class BannerPad(val ad: BannerAd) : LoadedAd(this@BannerPlatform) {
        override val networkName: String get() = BigoPlatform.networkName

        /**
         * An ad with no bid is priced at 0.0.
         */
        override val price: Double get() = ad.bid?.price ?: 0.0

        // Set once the bid has lost; a lost ad is always reported as expired
        private val lost = atomic(false)

        /**
         * After notifyLoss this returns true whatever the SDK reports. Otherwise it falls through
         * to isExpiredAt, which ignores now and reads the SDK's own expiry flag.
         */
        override fun isExpired(now: Long): Boolean {
            return if (lost.value) true else isExpiredAt(now)
        }

        override fun isExpiredAt(now: Long): Boolean {
            return ad.isExpired
        }

        override fun notifyWin(bidPrice: Double, secondName: String) {
            ad.bid?.notifyWin(bidPrice, secondName)
        }

        override fun notifyLoss(bidPrice: Double, firstName: String) {
            lost.value = true
            // 101 is the loss reason reported to Bigo
            ad.bid?.notifyLoss(bidPrice, firstName, 101)
        }
    }

    /**
     * Takes a snapshot of the bid price when it is built at impression. Format is always "exact",
     * currency is "USD", creative id is the slot id and placement is empty.
     */
    inner class BannerBid(ad: BannerAd) : AdRevenue {
        override fun getNetwork(): String = BigoPlatform.networkName

        override fun getAdUnit(): String = BigoPlatform.networkName

        override fun getFormat(): String = priceType

        override fun getCreativeId(): String = slotId

        override fun getPlacement(): String = ""

        override fun getRevenue(): Double = price

        override fun getCurrency(): String = "USD"

        private val priceType = "exact"

        private val price: Double = ad.bid?.price ?: 0.0
    }

    /**
     * Holds the owner because BannerPad is an inner class and can only be built through a
     * BannerPlatform instance.
     */
    class BannerLoadListener(
        private val fn: (LoadedAd?, Throwable?) -> Unit,
        private val owner: BannerPlatform,
    ) : AdLoadListener<BannerAd> {
        override fun onAdLoaded(ad: BannerAd) {
            fn(owner.BannerPad(ad), null)
        }

        override fun onError(err: AdError) {
            fn(null, Exception("code=${err.code},msg=${err.message}"))
        }
    }
}
