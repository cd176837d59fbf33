/*
 * The banner counterpart of FullscreenAd, subclassed per network (MaxBannerAd.MaxBannerPad for
 * MAX). platform is the AdPlatform that loaded the banner and is handed it back for show and
 * destroy.
 */
package com.velriren.sdk.business.ad1

/**
 * A loaded banner of platform: the price it bids (eCPM, USD) and the bid result it is told.
 */
abstract class LoadedAd(val platform: AdPlatform) {
    abstract val networkName: String

    abstract val price: Double

    /** True when the banner is to be dropped (expired, or its bid is closed). */
    abstract fun isExpired(now: Long): Boolean

    /** True when the banner itself has expired. */
    abstract fun isExpiredAt(now: Long): Boolean

    abstract fun notifyWin(bidPrice: Double, secondName: String)

    abstract fun notifyLoss(bidPrice: Double, firstName: String)
}
