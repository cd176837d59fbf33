// Stand-in for Google Play Billing's BillingFlowParams, not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a purchase flow buys (product details) and the profile tag it carries. */
public final class BillingFlowParams {
    private final List<ProductDetailsParams> productDetailsParamsList;
    private final String obfuscatedProfileId;

    private BillingFlowParams(Builder b) {
        this.productDetailsParamsList = b.productDetailsParamsList;
        this.obfuscatedProfileId = b.obfuscatedProfileId;
    }

    List<ProductDetailsParams> productDetailsParamsList() {
        return productDetailsParamsList;
    }

    String obfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList = Collections.emptyList();
        private String obfuscatedProfileId;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        /** Nothing makes a SkuDetails here (see it), so none reaches a flow. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            // The argument is dropped, unlike Play Billing, where setSkuDetails names the item the
            // flow buys.
            return this;
        }

        /** Not kept: nothing reads it back. */
        public Builder setIsOfferPersonalized(boolean offerPersonalized) {
            return this;
        }

        /** Not kept: nothing reads it back. */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            // Play Billing keeps this id and hands it back in Purchase.getAccountIdentifiers();
            // here it never reaches a purchase.
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public BillingFlowParams build() {
            // No check here; Play Billing's build throws IllegalArgumentException when no product
            // details were set.
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        ProductDetails productDetails() {
            return productDetails;
        }

        String offerToken() {
            return offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                if (productDetails == null) {
                    throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                }
                // A subscription builds here without an offer token; Play Billing's builder
                // requires one for subscriptions.
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
