/*
 * Adapts an AdMob AdValue, or no value at all, to AdRevenue for impression, click and open
 * reports.
 */
package com.velriren.sdk.business.ad1.admob

import com.google.android.gms.ads.AdValue
import com.velriren.sdk.business.ad1.AdRevenue
import com.velriren.sdk.business.ad1.FullscreenPlatform

class AdmobRevenue(private val platform: FullscreenPlatform, val adValue: AdValue? = null) :
    AdRevenue {
    /**
     * valueMicros is divided by 1000.0, so 2,500 gives 2.5. A missing AdValue gives 0.0.
     */
    override fun getRevenue(): Double =
        adValue?.valueMicros?.div(1000.0) ?: 0.0

    override fun getNetwork(): String =
        AdmobProvider.platformName


    override fun getFormat(): String =
        adValue?.precisionType?.toString() ?: ""


    override fun getPlacement() = ""

    override fun getAdUnit(): String = platform.networkName

    override fun getCreativeId(): String = platform.slotId
}
