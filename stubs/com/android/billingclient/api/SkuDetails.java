// Stand-in for Google Play Billing's older SkuDetails, not the real library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Older form of product details, made from its JSON text ("productId" and "type" are read). The
 * code only hands one to {@link BillingFlowParams.Builder#setSkuDetails}.
 */
public final class SkuDetails {
    private final String originalJson;
    private final String sku;
    private final String type;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        this.originalJson = jsonSkuDetails;
        this.sku = json.optString("productId");
        this.type = json.optString("type", BillingClient.ProductType.INAPP);
        if (sku.isEmpty()) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    String sku() {
        return sku;
    }

    String type() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
