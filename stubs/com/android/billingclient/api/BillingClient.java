// Stand-in for Google Play Billing's BillingClient, not the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects at once on {@link #startConnection}; answers product and purchase queries from
 * {@link StandInBillingStore}. A purchase flow ends with USER_CANCELED unless a test set the next
 * purchase paid. Listeners are called on the main thread.
 */
public final class BillingClient {
    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * No isReady or endConnection here, unlike the library's BillingClient; connected only ever
     * becomes true.
     */
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        // Always succeeds at once and never calls onBillingServiceDisconnected, unlike the
        // library, whose connection to Play can fail or drop.
        connected = true;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!connected) {
            post(() -> listener.onProductDetailsResponse(disconnected(),
                    new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList()) {
            ProductDetails details = StandInBillingStore.details(product.productId(), product.productType());
            if (details != null) {
                found.add(details);
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!connected) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<Purchase> held = StandInBillingStore.purchasesOfType(params.productType());
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), held));
    }

    /**
     * Checks the request, then the flow runs: it ends unpaid (USER_CANCELED) unless the next purchase
     * was set paid. Every outcome also goes to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult check = checkFlow(params);
        if (check.getResponseCode() != BillingResponseCode.OK) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(check, null));
            return check;
        }
        List<String> productIds = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList()) {
            productIds.add(p.productDetails().getProductId());
        }
        String productType = params.productDetailsParamsList().get(0).productDetails().getProductType();
        // No purchase screen is shown: the outcome rests only on the flag in StandInBillingStore,
        // whereas the library opens Play's purchase UI.
        if (StandInBillingStore.takeNextPurchasePaid()) {
            Purchase purchase = StandInBillingStore.addPaidPurchase(context.getPackageName(), productIds, productType,
                    params.obfuscatedProfileId());
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        } else {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow."), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult res;
        if (!connected) {
            res = disconnected();
        } else if (StandInBillingStore.acknowledge(params.purchaseToken())) {
            res = result(BillingResponseCode.OK, "");
        } else {
            res = result(BillingResponseCode.ITEM_NOT_OWNED, "No held purchase has this token.");
        }
        post(() -> listener.onAcknowledgePurchaseResponse(res));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult res;
        if (!connected) {
            res = disconnected();
        } else if (StandInBillingStore.consume(params.purchaseToken())) {
            res = result(BillingResponseCode.OK, "");
        } else {
            res = result(BillingResponseCode.ITEM_NOT_OWNED, "No held purchase has this token.");
        }
        post(() -> listener.onConsumeResponse(res, params.purchaseToken()));
    }

    private BillingResult checkFlow(BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        List<String> productIds = new ArrayList<>();
        if (params.productDetailsParamsList().isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product was given to the purchase flow.");
        } else {
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList()) {
                ProductDetails details = p.productDetails();
                if (!StandInBillingStore.isKnown(details.getProductId(), details.getProductType())) {
                    return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
                }
                if (ProductType.SUBS.equals(details.getProductType())
                        && !StandInBillingStore.offerTokenFor(details.getProductId()).equals(p.offerToken())) {
                    return result(BillingResponseCode.DEVELOPER_ERROR, "Offer token does not match the product.");
                }
                productIds.add(details.getProductId());
            }
        }
        if (StandInBillingStore.isOwned(productIds)) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        }
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.isOneTimeProductsEnabled()) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(context, listener);
        }
    }

    /**
     * This stub lacks ERROR (6) and NETWORK_ERROR (12), which the library defines, so those
     * results never occur here.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}
