/*
 * load builds a MaxAdView on the current activity and answers fn with a MaxBannerPad holding the
 * view and the first MaxAd it loads; after that the view keeps loading on its own. show gives that
 * view centered layout params and hands it to FallbackAd.instance for the requested position, and
 * destroy takes the position down there and destroys the view. Clicks and paid revenue of every
 * refresh go to AdEventTracker, tagged with whatever AdSettings.adInfo and placement hold at that
 * moment.
 */
package com.velriren.sdk.business.ad1.max

import android.view.Gravity
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.velriren.sdk.business.ad1.AdEventTracker
import com.velriren.sdk.business.ad1.AdPlatform
import com.velriren.sdk.business.ad1.AdSettings
import com.velriren.sdk.business.ad1.FallbackAd
import com.velriren.sdk.business.ad1.LoadedAd
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.helper.ResourceHelper

/**
 * MAX banners, a new instance per createBannerPlatform call as for Bigo. Revenue and clicks are
 * tracked as the banner on screen (AdSettings.adInfo, AdSettings.placement).
 */
class MaxBannerAd : AdPlatform() {
    override val networkName: String get() = MaxPlatform.platformName

    /**
     * The ad unit id is read from the app's meta-data on every access.
     */
    override val slotId: String get() = ResourceHelper.getMetaData("velriren_res_AD_MAX_BANNER_UNION_ID")

    override fun load(fn: (LoadedAd?, Throwable?) -> Unit) {
        // A current activity is required: if ActivityHolder returns null, the !! throws before any
        // load starts.
        val view = MaxAdView(slotId, ActivityHolder.currentActivity()!!)
        // The view loads again on each refresh: only its first load answers this one.
        var answered = false
        view.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                if (!answered) fn(MaxBannerPad(view, ad), null)
                answered = true
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                if (!answered) fn(null, Exception("code=${error.code},msg=${error.message}"))
                answered = true
            }

            override fun onAdClicked(ad: MaxAd) =
                AdEventTracker.trackAdClick(AdSettings.adInfo.value, MaxRevenue(ad), AdSettings.placement.value)

            override fun onAdDisplayed(ad: MaxAd) {}

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

            override fun onAdHidden(ad: MaxAd) {}
        })
        // Revenue is tracked for each paid impression, refreshes included, not only for the first
        // load.
        view.setRevenueListener { AdEventTracker.trackAdRevenue(AdSettings.adInfo.value, MaxRevenue(it), AdSettings.placement.value) }
        view.loadAd()
    }

    override fun show(pad: LoadedAd, position: AdSettings.AdPosition) {
        val view = (pad as MaxBannerPad).view
        // WRAP_CONTENT with center gravity keeps the banner at its own size, centered in whatever
        // parent FallbackAd gives it.
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        )
        FallbackAd.instance.show(view, position)
    }

    override fun destroy(pad: LoadedAd, position: AdSettings.AdPosition) {
        FallbackAd.instance.hide(position)
        (pad as MaxBannerPad).view.destroy()
    }

    inner class MaxBannerPad(val view: MaxAdView, ad: MaxAd) : LoadedAd(this@MaxBannerAd) {
        override val networkName: String get() = MaxPlatform.platformName

        /**
         * MAX gives revenue per impression in USD, and times 1000 gives eCPM; for example, 0.0025
         * becomes 2.5.
         */
        override val price: Double = ad.revenue * 1000

        override fun isExpired(now: Long): Boolean = isExpiredAt(now)

        /** A MAX banner refreshes itself; it does not expire. */
        override fun isExpiredAt(now: Long): Boolean = false

        override fun notifyWin(bidPrice: Double, secondName: String) {}

        override fun notifyLoss(bidPrice: Double, firstName: String) {}
    }
}
