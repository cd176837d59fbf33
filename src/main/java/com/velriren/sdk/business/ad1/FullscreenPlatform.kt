/*
 * SdkPlatform hands out one subclass per network and format, such as MaxFullscreenAd and its
 * subclasses. load comes before show, and show is given an ad that this same platform loaded.
 */
package com.velriren.sdk.business.ad1

/**
 * One fullscreen format (reward, interstitial or app open) of one ad network: loads ads for its
 * slot and shows a loaded one, telling the listener what happens on screen.
 */
abstract class FullscreenPlatform {
    abstract val networkName: String

    abstract val slotId: String

    open val isRewardEarned: Boolean get() = false

    open fun isEnabled(): Boolean = true

    /** fn gets the loaded ad or the error, once. */
    abstract fun load(fn: (FullscreenAd?, Throwable?) -> Unit)

    abstract fun show(request: AdShowRequest, pad: FullscreenAd, listener: FullscreenListener)
}
