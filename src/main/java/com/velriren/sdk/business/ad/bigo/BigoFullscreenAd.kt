/*
 * Wraps a loaded Bigo ad for AdSettings' auction. The price is read live from the bid, and win and
 * loss notices go to the bid when one exists. A loss marks the ad as expired, so the sweep after
 * the auction drops it.
 */
package com.velriren.sdk.business.ad.bigo

import com.velriren.sdk.business.ad1.FullscreenAd
import com.velriren.sdk.business.ad1.FullscreenPlatform
import sg.bigo.ads.api.InterstitialAd

/**
 * A loaded Bigo interstitial or reward video. Its price is its bid; without a bid it is 0.0 and
 * no win or loss is sent.
 */
class BigoFullscreenAd(override val platform: FullscreenPlatform, val ad: InterstitialAd) : FullscreenAd {
    // Set once the bid has lost; a lost ad is dropped
    private var lost = false

    override val price: Double get() = ad.bid?.price ?: 0.0

    override val name: String get() = platform.networkName

    override val platformName: String get() = BigoPlatform.networkName

    override fun reportWin(value: Double, secondName: String) {
        ad.bid?.notifyWin(value, secondName)
    }

    override fun reportLoss(value: Double, firstName: String) {
        lost = true
        // 101 is the loss reason reported to Bigo, as for banners
        ad.bid?.notifyLoss(value, firstName, 101)
    }

    /**
     * Adds the lost flag to isExpiredAt, which ignores the time it is given and relies only on the
     * ad's own flag.
     */
    override fun isExpired(currentTimeMs: Long): Boolean = lost || isExpiredAt(currentTimeMs)

    /** Expiry comes only from the SDK flag. */
    override fun isExpiredAt(currentTimeMs: Long): Boolean = ad.isExpired
}
