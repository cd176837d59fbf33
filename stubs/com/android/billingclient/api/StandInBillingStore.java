// Stand-in only (no such class in Google Play Billing): the product table and the purchases the
// Play Billing stand-in works on, in place of the Play Store's own records.
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Products are put in by other code (the local backend replacement, or a test); product queries
 * answer from this table. A purchase flow ends unpaid unless a test called
 * {@link #payNextPurchase()} (main code never calls it); a paid flow adds a held purchase, which
 * acknowledge, consume and the purchase queries work on.
 */
public final class StandInBillingStore {
    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final AtomicBoolean nextPurchasePaid = new AtomicBoolean(false);
    private static long sequence;

    private StandInBillingStore() {
    }

    /**
     * Adds or replaces a product. {@code productType} is {@link BillingClient.ProductType#INAPP} or
     * {@link BillingClient.ProductType#SUBS}; {@code price} is a decimal amount such as "1.99" in
     * {@code currencyCode} (ISO 4217).
     */
    public static synchronized void putProduct(String productId, String productType, String price,
                                               String currencyCode, String title) {
        long micros = new BigDecimal(price.trim()).movePointRight(6).longValueExact();
        products.put(productId, new Product(productId, productType, micros, currencyCode, title));
    }

    /** Test use only: the next purchase flow that reaches payment ends paid (once). */
    public static void payNextPurchase() {
        nextPurchasePaid.set(true);
    }

    /** The purchases held now (paid, not yet consumed), oldest first. */
    public static synchronized List<Purchase> heldPurchases() {
        return new ArrayList<>(purchases);
    }

    /** Empties the product table and the held purchases and clears a pending {@link #payNextPurchase()}. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        nextPurchasePaid.set(false);
    }

    // ---- used by the stand-in's BillingClient ----

    /** Details for a known product of the given type, else null. */
    static synchronized ProductDetails details(String productId, String productType) {
        Product p = products.get(productId);
        if (p == null || !p.type.equals(productType)) {
            return null;
        }
        return new ProductDetails(p.id, p.type, p.title, p.priceMicros, p.currency);
    }

    static synchronized boolean isKnown(String productId, String productType) {
        Product p = products.get(productId);
        return p != null && p.type.equals(productType);
    }

    static synchronized boolean isOwned(List<String> productIds) {
        for (Purchase purchase : purchases) {
            for (String id : purchase.getProducts()) {
                if (productIds.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean takeNextPurchasePaid() {
        return nextPurchasePaid.getAndSet(false);
    }

    /** Records a paid, unacknowledged purchase of the products and returns it. */
    static synchronized Purchase addPaidPurchase(String packageName, List<String> productIds, String productType,
                                                 String profileId) {
        long time = System.currentTimeMillis();
        long seq = ++sequence;
        byte[] d = sha256(packageName + "|" + productIds + "|" + time + "|" + seq);
        String orderId = String.format(Locale.ROOT, "GPA.%04d-%04d-%04d-%05d",
                u16(d, 0) % 10000, u16(d, 2) % 10000, u16(d, 4) % 10000, seq % 100000);
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productIds", new JSONArray(productIds));
            json.put("productType", productType);
            json.put("purchaseTime", time);
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", hex(d));
            json.put("quantity", 1);
            json.put("acknowledged", false);
            if (profileId != null) {
                json.put("obfuscatedProfileId", profileId);
            }
            Purchase purchase = signed(json.toString());
            purchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> purchasesOfType(String productType) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType().equals(productType)) {
                out.add(purchase);
            }
        }
        return out;
    }

    /** Marks the held purchase acknowledged; false when no held purchase has the token. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    purchases.set(i, signed(json.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    /** Removes the held purchase (the product can be bought again); false when none has the token. */
    static synchronized boolean consume(String purchaseToken) {
        return purchases.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
    }

    static String formatPrice(long priceMicros, String currencyCode) {
        BigDecimal amount = BigDecimal.valueOf(priceMicros, 6);
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(currencyCode));
            return format.format(amount);
        } catch (IllegalArgumentException e) {
            return amount.stripTrailingZeros().toPlainString() + " " + currencyCode;
        }
    }

    static String offerTokenFor(String productId) {
        return hex(sha256("offer|" + productId)).substring(0, 32);
    }

    private static Purchase signed(String json) throws JSONException {
        // A plain SHA-256 of the JSON, not the Play Store's RSA signature, so checking it with the
        // app's public key fails.
        String signature = Base64.getEncoder().encodeToString(sha256(json));
        return new Purchase(json, signature);
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static final class Product {
        final String id;
        final String type;
        final long priceMicros;
        final String currency;
        final String title;

        Product(String id, String type, long priceMicros, String currency, String title) {
            this.id = id;
            this.type = type;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.title = title;
        }
    }
}
