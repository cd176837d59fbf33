// Stand-in for AppLovin MAX's MaxInterstitialAd, not the real library.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdListener;

/** An interstitial ad unit; loads and shows as StandInMaxFullscreenAd says. */
public final class MaxInterstitialAd extends StandInMaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public void setListener(MaxAdListener listener) {
        setAdListener(listener);
    }
}
