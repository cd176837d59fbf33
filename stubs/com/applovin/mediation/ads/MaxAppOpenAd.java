// Stand-in for AppLovin MAX's MaxAppOpenAd, not the real library.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdListener;

/** An app-open ad unit; loads and shows as StandInMaxFullscreenAd says (it needs an activity context). */
public final class MaxAppOpenAd extends StandInMaxFullscreenAd {
    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId, context);
    }

    public void setListener(MaxAdListener listener) {
        setAdListener(listener);
    }
}
