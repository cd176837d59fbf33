// Stand-in for Google Play Billing's PendingPurchasesParams, not the real library.
package com.android.billingclient.api;

/** Which kinds of pending purchases the client accepts (only one-time products here). */
public final class PendingPurchasesParams {
    private final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    boolean isOneTimeProductsEnabled() {
        return oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            // Builds even without enableOneTimeProducts, unlike Play Billing's build, which throws
            // IllegalArgumentException then.
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
