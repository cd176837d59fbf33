// Stand-in for Google Play Billing's ProductDetailsResponseListener, not the real library.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
