// Stand-in only (no such class in Google Mobile Ads): the shared part of the Google Mobile Ads
// stand-in's interstitial and rewarded ads, not the real library.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * A loaded full-screen ad for one ad unit. Showing it opens a full-screen dialog on the given
 * activity; then, each step a main-thread message: shown and the paid event, the reward (rewarded
 * ads), and the dialog closes (dismissed). A click on the dialog's view is a click on the ad. An ad
 * shows once. Its value (micros, estimated) and reward come from the ad unit id.
 */
public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private volatile OnPaidEventListener onPaidEventListener;
    private volatile FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /** Null when a load of this unit may go ahead, else the error it fails with. */
    protected static LoadAdError checkLoad(Context context, String adUnitId, AdRequest request) {
        if (context == null || request == null) {
            return new LoadAdError(1, "Invalid request: context and request are required.");
        }
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            return new LoadAdError(1, "Invalid request: the ad unit ID is empty.");
        }
        return null;
    }

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** 1..9, from the ad unit id: the reward amount of a rewarded ad unit. */
    protected final int rewardAmount() {
        // Derived from the id's hash, always 1..9; the real SDK uses the reward configured for the
        // ad unit.
        return 1 + Math.floorMod(adUnitId.hashCode() * 31 + 7, 9);
    }

    /** The reward type of a rewarded ad unit: its id's last path part. */
    protected final String rewardType() {
        return "reward_" + adUnitId.substring(adUnitId.lastIndexOf('/') + 1);
    }

    /** Shows the ad on the activity; {@code reward} (may be null) runs after the paid event. */
    protected final void present(Activity activity, Runnable reward) {
        post(() -> {
            if (shown) {
                failToShow(1, "The ad has already been shown.");
                return;
            }
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                failToShow(3, "The ad can not be shown when the activity is gone.");
                return;
            }
            shown = true;
            // A plain dialog showing the ad unit id takes the place of the real SDK's own ad
            // activity.
            Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView view = new TextView(activity);
            view.setText(adUnitId);
            view.setOnClickListener(v -> {
                FullScreenContentCallback cb = fullScreenContentCallback;
                if (cb != null) {
                    cb.onAdClicked();
                }
            });
            screen.setContentView(view);
            screen.setOnDismissListener(d -> {
                FullScreenContentCallback cb = fullScreenContentCallback;
                if (cb != null) {
                    cb.onAdDismissedFullScreenContent();
                }
            });
            screen.show();
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (cb != null) {
                cb.onAdShowedFullScreenContent();
            }
            OnPaidEventListener paid = onPaidEventListener;
            if (paid != null) {
                // Fixed per ad unit, 1000 to 49999 micros, not revenue reported by the real SDK.
                paid.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED,
                        1000L + Math.floorMod(adUnitId.hashCode(), 49000)));
            }
            if (reward != null) {
                post(reward);
            }
            // The screen closes itself right after showing, while in the real SDK the user closes
            // the ad.
            post(screen::dismiss);
        });
    }

    private void failToShow(int code, String message) {
        FullScreenContentCallback cb = fullScreenContentCallback;
        if (cb != null) {
            cb.onAdFailedToShowFullScreenContent(new AdError(code, message));
        }
    }
}
