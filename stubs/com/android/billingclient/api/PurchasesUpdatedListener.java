// Stand-in for Google Play Billing's PurchasesUpdatedListener, not the real library.
package com.android.billingclient.api;

import java.util.List;

/** Hears how a purchase flow ended; the list is null unless the result is OK. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
