/*
 * Describes one ad revenue event: a double amount, network, ad unit, format, creative id and a
 * nullable placement. Currency defaults to "USD" unless an implementation overrides getCurrency.
 */
package com.velriren.sdk.business.ad1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdRevenue {

    @NotNull
    static String defaultCurrency(@NotNull AdRevenue adRevenue) {
        return "USD";
    }

    @NotNull
    default String getCurrency() {
        return "USD";
    }

    double getRevenue();

    @NotNull
    String getNetwork();

    @NotNull
    String getAdUnit();

    @NotNull
    String getFormat();

    @NotNull
    String getCreativeId();

    @Nullable
    String getPlacement();

    final class DefaultImpls {

        @Deprecated
        @NotNull
        public static String getCurrency(@NotNull AdRevenue adRevenue) {
            return AdRevenue.defaultCurrency(adRevenue);
        }
    }
}
