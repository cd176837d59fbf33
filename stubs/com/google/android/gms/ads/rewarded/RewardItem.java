// Stand-in for Google Mobile Ads' RewardItem, not the real library.
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants (type and amount, set by its ad unit). */
public final class RewardItem {
    private final String type;
    private final int amount;

    RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
