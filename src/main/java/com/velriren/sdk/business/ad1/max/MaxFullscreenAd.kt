/*
 * load creates a MaxLoadedAd, then create makes the SDK ad with that object as its listener and
 * starts loading, and the result reaches fn through MaxLoadedAd's callbacks. A subclass changes
 * the SDK class by overriding slotId, create, showAd and isLoaded; the SDK ad is held as Any and
 * cast back in each of them. show attaches the listener before showing, so the display events find
 * it.
 */
package com.velriren.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxAppOpenAd
import com.velriren.sdk.business.ad1.AdShowRequest
import com.velriren.sdk.business.ad1.FullscreenAd
import com.velriren.sdk.business.ad1.FullscreenListener
import com.velriren.sdk.business.ad1.FullscreenPlatform
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.helper.ResourceHelper

/**
 * MAX app-open ads (AdPlatforms.getMaxPlatform), and the load and show the other MAX fullscreen
 * formats share; each makes its own SDK ad for its slot (a meta-data value).
 */
open class MaxFullscreenAd : FullscreenPlatform() {
    override val networkName: String get() = MaxPlatform.platformName

    override val slotId: String get() = ResourceHelper.getMetaData("velriren_res_AD_MAX_APP_OPEN_UNION_ID")

    override fun load(fn: (FullscreenAd?, Throwable?) -> Unit) {
        val pad = MaxLoadedAd(this, fn)
        // sdkAd is assigned from create's return value, and both show and isExpiredAt read it.
        pad.sdkAd = create(pad)
    }

    /** The pname is the MAX placement. */
    override fun show(request: AdShowRequest, pad: FullscreenAd, listener: FullscreenListener) {
        (pad as MaxLoadedAd).listener = listener
        showAd(pad.sdkAd, request.pname)
    }

    /** Makes this format's SDK ad for slotId with pad as its listener, and loads it. */
    protected open fun create(pad: MaxLoadedAd): Any =
        MaxAppOpenAd(slotId, ActivityHolder.currentActivity()!!).apply {
            setListener(pad)
            setRevenueListener(pad)
            loadAd()
        }

    protected open fun showAd(sdkAd: Any, placement: String) = (sdkAd as MaxAppOpenAd).showAd(placement)

    /**
     * MaxLoadedAd.isExpiredAt treats an ad that is not ready as expired.
     */
    open fun isLoaded(sdkAd: Any): Boolean = (sdkAd as MaxAppOpenAd).isReady

    companion object {
        @JvmStatic
        val instanceLazy: Lazy<MaxFullscreenAd> = lazy { MaxFullscreenAd() }
    }
}
