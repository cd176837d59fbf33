// Stand-in for AppLovin MAX's MaxAdView (banner), not the real library.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * A banner view for one ad unit. A load succeeds for a non-empty unit id and fills the view; once
 * the loaded view is attached to a window its revenue is paid (once per load); a click on it is a
 * click on the ad.
 */
public final class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private MaxAd loaded;
    private boolean paid;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setOnClickListener(v -> {
            MaxAdListener l = listener;
            if (l != null && loaded != null) {
                l.onAdClicked(loaded);
            }
        });
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                payOnce();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Any non-empty id fills the view on the next main-thread turn with no network request, so a
     * load never fails for lack of fill as real MAX loads can.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdListener l = listener;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (l != null) {
                    l.onAdLoadFailed(adUnitId, new MaxError(-5001, "Ad unit id is empty"));
                }
                return;
            }
            loaded = new MaxAd(adUnitId, null);
            paid = false;
            // Loads once and never refreshes, whereas real MAX banners auto-refresh by default.
            removeAllViews();
            TextView content = new TextView(getContext());
            content.setText(adUnitId);
            addView(content);
            if (l != null) {
                l.onAdLoaded(loaded);
            }
            if (isAttachedToWindow()) {
                payOnce();
            }
        });
    }

    public void destroy() {
        removeAllViews();
        loaded = null;
        listener = null;
        revenueListener = null;
    }

    private void payOnce() {
        MaxAdRevenueListener r = revenueListener;
        if (loaded != null && !paid && r != null) {
            paid = true;
            r.onAdRevenuePaid(loaded);
        }
    }
}
