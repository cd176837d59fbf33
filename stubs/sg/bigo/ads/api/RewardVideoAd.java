// Stand-in for Bigo Ads SDK's RewardVideoAd, not the real library.
package sg.bigo.ads.api;

/** A loaded reward video: shows like an interstitial, and rewards the user before its screen closes. */
public final class RewardVideoAd extends InterstitialAd {
    RewardVideoAd(String slotId) {
        super(slotId);
    }

    @Override
    void onWatched() {
        AdInteractionListener l = interactionListener();
        if (l instanceof RewardAdInteractionListener) {
            ((RewardAdInteractionListener) l).onAdRewarded();
        }
    }
}
