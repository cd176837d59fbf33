package com.velriren.sdk.business.ad1.admob

import com.google.android.gms.ads.AdValue
import com.velriren.sdk.business.ad1.AdRevenue
import com.velriren.sdk.business.ad1.FullscreenPlatform

class AdmobRevenue(handler: FullscreenPlatform, val adValue: AdValue? = null) :
    AdRevenue(handler) {
    override val value: Double
        get() = adValue?.valueMicros?.div(1000.0) ?: 0.0

    override val platformName: String
        get() = AdmobProvider.platformName


    override val precision: String?
        get() = adValue?.precisionType?.toString()


    override val placement = ""
}
