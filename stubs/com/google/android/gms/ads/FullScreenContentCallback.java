// Stand-in for Google Mobile Ads' FullScreenContentCallback, not the real library.
package com.google.android.gms.ads;

/** Events of a full-screen ad's screen; override the ones wanted. */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    /**
     * Has no onAdImpression, which the real class has.
     */
    public void onAdShowedFullScreenContent() {
    }
}
