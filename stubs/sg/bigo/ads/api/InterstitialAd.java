// Stand-in for Bigo Ads SDK's InterstitialAd, not the real library.
package sg.bigo.ads.api;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import sg.bigo.ads.BigoAdSdk;

/**
 * A loaded interstitial. Showing it opens a full-screen dialog on the activity the SDK was
 * initialized with; then, each step a main-thread message: opened and impression, {@link #onWatched}
 * (the reward of a reward video, unless the user closed it first), and the dialog closes (closed).
 * A click on the dialog's view is a click on the ad. It shows once; a destroyed, expired or shown
 * ad, or no live activity, is an error.
 */
public class InterstitialAd extends StandInBigoAd {
    private boolean shown;

    InterstitialAd(String slotId) {
        super(slotId);
    }

    public void show() {
        post(() -> {
            if (isDestroyed() || isExpired()) {
                error(2001, "The ad is destroyed or expired.");
                return;
            }
            if (shown) {
                error(2002, "The ad has already been shown.");
                return;
            }
            Activity activity = BigoAdSdk.showingActivity();
            if (activity == null) {
                error(2003, "No live activity to show the ad on.");
                return;
            }
            shown = true;
            Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView view = new TextView(activity);
            view.setText(slotId());
            view.setOnClickListener(v -> {
                AdInteractionListener l = interactionListener();
                if (l != null) {
                    l.onAdClicked();
                }
            });
            screen.setContentView(view);
            screen.setOnDismissListener(d -> {
                AdInteractionListener l = interactionListener();
                if (l != null) {
                    l.onAdClosed();
                }
            });
            screen.show();
            AdInteractionListener l = interactionListener();
            if (l != null) {
                l.onAdOpened();
                l.onAdImpression();
            }
            post(() -> {
                if (screen.isShowing()) {
                    onWatched();
                }
            });
            post(screen::dismiss);
        });
    }

    /** Runs after the ad was watched, before its screen closes. */
    void onWatched() {
    }
}
