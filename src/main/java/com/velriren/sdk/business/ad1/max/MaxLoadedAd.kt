/*
 * MaxFullscreenAd.load builds it with the load's fn and sets sdkAd, and the SDK then calls the
 * load callbacks. Once MaxFullscreenAd.show sets listener, the SDK calls the display, click,
 * reward and revenue callbacks. Events that arrive before a listener is set are dropped by the
 * null checks.
 */
package com.velriren.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.velriren.sdk.business.ad1.FullscreenAd
import com.velriren.sdk.business.ad1.FullscreenListener

/**
 * One load of a MAX fullscreen ad: it hears the SDK ad, hands itself to the load's fn once loaded
 * and passes the show's events to the show's listener. Its price is the revenue MAX gives the
 * loaded ad (as eCPM); MAX runs its own auction, so the bid results it is told go nowhere.
 */
class MaxLoadedAd(
    override val platform: MaxFullscreenAd,
    private val fn: (FullscreenAd?, Throwable?) -> Unit,
) : FullscreenAd, MaxRewardedAdListener, MaxAdRevenueListener {
    /**
     * Held as Any because each format uses a different SDK class; only platform casts it back.
     */
    lateinit var sdkAd: Any
    var listener: FullscreenListener? = null
    /**
     * Null until the load succeeds, so price reads 0 before then.
     */
    private var loaded: MaxAd? = null

    /**
     * For example, a per-impression revenue of 0.004 gives a price of 4.0.
     */
    override val price: Double get() = (loaded?.revenue ?: 0.0) * 1000

    override val name: String get() = platform.networkName

    override val platformName: String get() = MaxPlatform.platformName

    override fun reportWin(value: Double, secondName: String) {}

    override fun reportLoss(value: Double, firstName: String) {}

    override fun isExpired(currentTimeMs: Long): Boolean = isExpiredAt(currentTimeMs)

    /** MAX keeps the expiry: the ad is expired once the SDK no longer has it ready. */
    override fun isExpiredAt(currentTimeMs: Long): Boolean = !platform.isLoaded(sdkAd)

    override fun onAdLoaded(ad: MaxAd) {
        loaded = ad
        fn(this, null)
    }

    /**
     * The MAX error code and message go into the Exception text, in the same form the banner load
     * uses.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        fn(null, Exception("code=${error.code},msg=${error.message}"))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        listener?.onOpened(MaxRevenue(ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        listener?.onError(Exception("code=${error.code},msg=${error.message}"))
    }

    override fun onAdHidden(ad: MaxAd) {
        listener?.onClosed()
    }

    override fun onAdClicked(ad: MaxAd) {
        listener?.onClicked(MaxRevenue(ad))
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        listener?.onRewarded()
    }

    /**
     * The paid-revenue callback is what the listener receives as the impression.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        listener?.onImpression(MaxRevenue(ad))
    }
}
