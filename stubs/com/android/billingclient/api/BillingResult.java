// Stand-in for Google Play Billing's BillingResult, not the real library.
package com.android.billingclient.api;

/** Outcome of a billing call: a {@link BillingClient.BillingResponseCode} and a text for logs. */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    /**
     * Package-private here; Play Billing code gets one from BillingResult.newBuilder().
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
