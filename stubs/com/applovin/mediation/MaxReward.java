// Stand-in for AppLovin MAX's MaxReward, not the real library.
package com.applovin.mediation;

/** The reward of a rewarded ad unit; label and amount come from the ad unit id. */
public final class MaxReward {
    private final String label;
    private final int amount;

    public MaxReward(String adUnitId) {
        this.label = "reward_" + adUnitId;
        // The amount is 1 to 9, from the unit id's hash, not from the ad network.
        this.amount = 1 + Math.floorMod(adUnitId.hashCode() * 31 + 7, 9);
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
