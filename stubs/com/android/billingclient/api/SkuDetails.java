// Stand-in for Google Play Billing's older SkuDetails, not the real library.
package com.android.billingclient.api;

/**
 * Older form of product details. The code only casts to it and hands one to
 * {@link BillingFlowParams.Builder#setSkuDetails}; nothing here makes one (the store answers
 * {@link ProductDetails}).
 */
public final class SkuDetails {
    private SkuDetails() {
    }
}
