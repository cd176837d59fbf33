/*
 * Provides one shared instance of an AdViewPresenter subclass that adds no behavior of its own.
 */
package com.velriren.sdk.business.ad1;

import org.jetbrains.annotations.NotNull;

public final class FallbackAd extends AdViewPresenter {
    @NotNull
    public static final FallbackAd instance = new FallbackAd();
}
