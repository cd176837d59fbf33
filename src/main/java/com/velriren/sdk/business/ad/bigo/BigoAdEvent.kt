/*
 * Adapts a Bigo interstitial or reward ad to the AdRevenue form that tracking reads. The price is
 * copied from the bid once, at construction, so a later change to the bid does not alter what is
 * reported. Network and ad unit both report the platform's network name, and the creative id is
 * the slot id.
 */
package com.velriren.sdk.business.ad.bigo

import com.velriren.sdk.business.ad1.AdRevenue
import com.velriren.sdk.business.ad1.FullscreenPlatform
import sg.bigo.ads.api.InterstitialAd

/**
 * A show event of a Bigo fullscreen ad with the revenue of its bid (eCPM, USD; 0.0 without a
 * bid), read when the event is made.
 */
class BigoAdEvent(private val platform: FullscreenPlatform, ad: InterstitialAd) : AdRevenue {
    private val price: Double = ad.bid?.price ?: 0.0

    override fun getRevenue(): Double = price

    override fun getNetwork(): String = BigoPlatform.networkName

    override fun getAdUnit(): String = BigoPlatform.networkName

    override fun getFormat(): String = "exact"

    override fun getCreativeId(): String = platform.slotId

    override fun getPlacement(): String = ""
}
