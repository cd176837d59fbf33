/*
 * Wraps a loaded AdMob ad object together with the platform that loaded it, and gives it an expiry
 * 40 minutes after construction.
 */
package com.velriren.sdk.business.ad1.admob

import com.velriren.sdk.business.ad1.FullscreenAd
import com.velriren.sdk.business.ad1.FullscreenPlatform
import com.velriren.sdk.common.util.TimeUtil

class AdmobLoadedAd(
    override val platform: FullscreenPlatform,
    val ad: kotlin.Any,
) : FullscreenAd {
    /**
     * 40 * 60 * 1000 = 2,400,000 ms. An ad built at time 1,000 counts as expired once the checked
     * time reaches 2,401,000, because the test uses <=.
     */
    private val expireAt: Long = TimeUtil.now() + 40 * 60 * 1000L
    override val price: Double = -1.0
    override val name: String
        get() = platform.networkName
    override val platformName: String
        get() = AdmobProvider.platformName

    override fun reportWin(value: kotlin.Double, secondName: kotlin.String) {
    }

    override fun reportLoss(value: kotlin.Double, firstName: kotlin.String) {
    }

    override fun isExpired(currentTimeMs: kotlin.Long): kotlin.Boolean {
        return isExpiredAt(currentTimeMs)
    }

    override fun isExpiredAt(currentTimeMs: kotlin.Long): kotlin.Boolean {
        return expireAt <= currentTimeMs
    }

}
