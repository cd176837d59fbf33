// Stand-in for Google Mobile Ads' RewardedAd, not the real library.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

/**
 * Loads for a non-empty ad unit id (the callback hears on the main thread); shows as
 * StandInFullScreenAd says, and the user earns the ad unit's reward before the screen closes.
 */
public final class RewardedAd extends StandInFullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        post(() -> {
            LoadAdError error = checkLoad(context, adUnitId, request);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        RewardItem reward = new RewardItem(rewardType(), rewardAmount());
        // The reward always comes, watched or not; the real SDK grants it only once the user earns
        // it.
        present(activity, () -> listener.onUserEarnedReward(reward));
    }
}
