// Stand-in only (no such class in AppLovin MAX): the shared part of the MAX stand-in's
// interstitial, rewarded and app-open ads, not the real library.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * A full-screen MAX ad for one ad unit: a load succeeds for a non-empty unit id; showing a loaded
 * ad opens a full-screen dialog on the activity it was made with, then, each step a main-thread
 * message: displayed and revenue paid, {@link #onCompleted} (the reward), and the dialog closes
 * (hidden). A click on the dialog's view is a click on the ad. Each load is shown once.
 */
public abstract class StandInMaxFullscreenAd {
    private final String adUnitId;
    private final Context context;
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private MaxAd loaded;

    protected StandInMaxFullscreenAd(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    protected final void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    protected final MaxAdListener adListener() {
        return listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Any non-empty unit id loads on the next main-thread turn without a network request, so a
     * load never fails for lack of fill as real MAX loads can.
     */
    public void loadAd() {
        post(() -> {
            MaxAdListener l = listener;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (l != null) {
                    l.onAdLoadFailed(adUnitId, new MaxError(-5001, "Ad unit id is empty"));
                }
                return;
            }
            loaded = new MaxAd(adUnitId, null);
            if (l != null) {
                l.onAdLoaded(loaded);
            }
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void showAd(String placement) {
        post(() -> {
            MaxAd ad = new MaxAd(adUnitId, placement);
            if (loaded == null) {
                failToDisplay(ad, -24, "Ad is not ready");
                return;
            }
            if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                failToDisplay(ad, -23, "No live activity to show the ad on");
                return;
            }
            loaded = null;
            Dialog screen = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView view = new TextView(context);
            view.setText(adUnitId);
            view.setOnClickListener(v -> {
                MaxAdListener l = listener;
                if (l != null) {
                    l.onAdClicked(ad);
                }
            });
            screen.setContentView(view);
            screen.setOnDismissListener(d -> {
                MaxAdListener l = listener;
                if (l != null) {
                    l.onAdHidden(ad);
                }
            });
            screen.show();
            MaxAdListener l = listener;
            if (l != null) {
                l.onAdDisplayed(ad);
            }
            MaxAdRevenueListener r = revenueListener;
            if (r != null) {
                r.onAdRevenuePaid(ad);
            }
            // The screen closes itself two messages later with no user action; a real MAX
            // full-screen ad stays until the user closes it.
            post(() -> onCompleted(ad));
            post(screen::dismiss);
        });
    }

    /** Runs after the ad was watched, before its screen closes. */
    protected void onCompleted(MaxAd ad) {
    }

    protected final String adUnitId() {
        return adUnitId;
    }

    private void failToDisplay(MaxAd ad, int code, String message) {
        MaxAdListener l = listener;
        if (l != null) {
            l.onAdDisplayFailed(ad, new MaxError(code, message));
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
