// Stand-in for Google Play Billing's QueryProductDetailsResult, not the real library.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** The product details a query found (products the store does not know are left out). */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = Collections.unmodifiableList(productDetailsList);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
