/*
 * Each network's loaded fullscreen ad implements this, as MaxLoadedAd does for MAX. platform is
 * the FullscreenPlatform that loaded the ad and will show it, and price, reportWin and reportLoss
 * let ads of different networks be weighed against each other.
 */
package com.velriren.sdk.business.ad1

/**
 * A loaded fullscreen ad: the price it bids (eCPM, USD), the bid result it is told, and when it
 * is no longer to be shown.
 */
interface FullscreenAd {
    val platform: FullscreenPlatform
    val price: Double
    val name: String
    val platformName: String

    /** It won; value and secondName are the runner-up's price and network. */
    fun reportWin(value: Double, secondName: String)

    /** It lost to the ad of firstName that bid value. */
    fun reportLoss(value: Double, firstName: String)

    /** True when the ad is to be dropped (expired, or its bid is closed). */
    fun isExpired(currentTimeMs: Long): Boolean

    /** True when the ad itself has expired. */
    fun isExpiredAt(currentTimeMs: Long): Boolean
}
