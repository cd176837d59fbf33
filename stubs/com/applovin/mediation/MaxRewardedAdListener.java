// Stand-in for AppLovin MAX's MaxRewardedAdListener, not the real library.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
