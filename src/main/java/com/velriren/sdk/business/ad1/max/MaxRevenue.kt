/*
 * Adapts a MaxAd to AdRevenue, and MaxLoadedAd and MaxBannerAd build one per event. getRevenue
 * multiplies by 1000, so a revenue of 0.002 per impression reads as 2.0.
 */
package com.velriren.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.velriren.sdk.business.ad1.AdRevenue

/**
 * The revenue of one MAX impression: MAX gives it per impression (USD), reported as eCPM.
 */
class MaxRevenue(private val ad: MaxAd) : AdRevenue {
    override fun getRevenue(): Double = ad.revenue * 1000

    override fun getNetwork(): String = ad.networkName

    override fun getAdUnit(): String = MaxPlatform.platformName

    override fun getFormat(): String = ad.revenuePrecision

    override fun getCreativeId(): String = ad.adUnitId

    override fun getPlacement(): String? = ad.placement
}
