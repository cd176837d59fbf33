/*
 * Adapts the Bigo SDK interstitial format to FullscreenPlatform and shares one instance through a
 * lazy singleton. load sends a request tagged with the mediation ext and passes either a
 * BigoFullscreenAd or an Exception to the caller's callback. show attaches an
 * InterstitialInteractionListener and starts the ad. That listener forwards click, impression and
 * open as BigoAdEvent objects, and it destroys the SDK ad on error or close.
 */
package com.velriren.sdk.business.ad.bigo

import com.velriren.sdk.business.ad1.AdShowRequest
import com.velriren.sdk.business.ad1.FullscreenAd
import com.velriren.sdk.business.ad1.FullscreenListener
import com.velriren.sdk.business.ad1.FullscreenPlatform
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

@Suppress("ConstPropertyName")
class InterstitialPlatform : FullscreenPlatform() {

    override val networkName: String get() = BigoPlatform.networkName

    override val slotId: String get() = BigoPlatform.interSlotId

    override fun load(fn: (FullscreenAd?, Throwable?) -> Unit) {
        val adRequest = InterstitialAdRequest.Builder().withSlotId(slotId).build()

        val interstitialAdLoader = InterstitialAdLoader.Builder()
            .withExt(BigoPlatform.mediationJson).withAdLoadListener(InterstitialLoadListener(fn, this))
            .build()

        interstitialAdLoader.loadAd(adRequest)
    }

    override fun show(request: AdShowRequest, pad: FullscreenAd, listener: FullscreenListener) {
        // pad must be a BigoFullscreenAd, or the cast throws. The listener is attached before
        // show() so that it is in place for the first callback.
        val interstitialAd = (pad as BigoFullscreenAd).ad
        interstitialAd.setAdInteractionListener(InterstitialInteractionListener(interstitialAd, listener, this))

        interstitialAd.show()
    }

    class InterstitialLoadListener(
        private val fn: (FullscreenAd?, Throwable?) -> Unit,
        private val platform: InterstitialPlatform,
    ) : AdLoadListener<InterstitialAd> {
        override fun onAdLoaded(adLoaded: InterstitialAd) {
            fn(BigoFullscreenAd(platform, adLoaded), null)
        }

        override fun onError(adError: AdError) {
            fn(null, Exception("code=${adError.code},msg=${adError.message}"))
        }
    }

    class InterstitialInteractionListener(
        private val ad: InterstitialAd,
        private val listener: FullscreenListener,
        private val platform: InterstitialPlatform,
    ) : AdInteractionListener {
        override fun onAdClicked() {
            listener.onClicked(BigoAdEvent(platform, ad))
        }

        override fun onAdError(adError: AdError) {
            // Error and close are the terminal events: each one destroys the SDK ad before telling
            // the caller.
            ad.destroy()
            listener.onError(Exception("code=${adError.code},msg=${adError.message}"))
        }

        override fun onAdImpression() {
            listener.onImpression(BigoAdEvent(platform, ad))
        }

        override fun onAdOpened() {
            listener.onOpened(BigoAdEvent(platform, ad))
        }

        override fun onAdClosed() {
            ad.destroy()
            listener.onClosed()
        }
    }

    companion object {
        /**
         * The default lazy is synchronized, so concurrent first calls get the same instance.
         * lazyInstance exposes the Lazy itself, so callers can test isInitialized without creating
         * the instance.
         */
        private val instance = lazy { InterstitialPlatform() }

        val lazyInstance: Lazy<InterstitialPlatform> get() = instance

        val Instance: InterstitialPlatform get() = instance.value
    }
}
