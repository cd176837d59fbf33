/*
 * The caller of FullscreenPlatform.show implements this, and MaxLoadedAd forwards the MAX SDK
 * callbacks to it, building an AdRevenue from each MaxAd.
 */
package com.velriren.sdk.business.ad1

/**
 * What happens while a fullscreen ad is on screen. onImpression carries the revenue of the
 * impression; onClosed or onError ends the show.
 */
interface FullscreenListener {
    fun onOpened(event: AdRevenue)
    fun onImpression(event: AdRevenue)
    fun onClicked(event: AdRevenue)
    fun onRewarded()
    fun onClosed()
    fun onError(e: Exception)
}
