// Stand-in for Bigo Ads SDK's RewardAdInteractionListener, not the real library.
package sg.bigo.ads.api;

public interface RewardAdInteractionListener extends AdInteractionListener {
    void onAdRewarded();
}
