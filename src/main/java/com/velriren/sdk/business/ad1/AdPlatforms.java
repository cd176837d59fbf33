/*
 * Holds a fixed list of three ad SDK platforms in the order Max, Admob, Bigo, and exposes the
 * shared Max fullscreen ad through its lazy holder.
 */
package com.velriren.sdk.business.ad1;

import java.util.List;

import com.velriren.sdk.business.ad.bigo.BigoPlatform;
import com.velriren.sdk.business.ad1.admob.AdmobProvider;
import com.velriren.sdk.business.ad1.max.MaxFullscreenAd;
import com.velriren.sdk.business.ad1.max.MaxPlatform;
import kotlin.collections.CollectionsKt;
import org.jetbrains.annotations.NotNull;

public final class AdPlatforms {

    @NotNull
    public static final AdPlatforms INSTANCE = new AdPlatforms();

    @NotNull
    public static final List<SdkPlatform> platforms = CollectionsKt.listOf(new SdkPlatform[]{MaxPlatform.instance, AdmobProvider.INSTANCE, BigoPlatform.INSTANCE});

    @NotNull
    public final FullscreenPlatform getMaxPlatform() {
        // The lazy holder creates the instance on first access and returns that same instance on
        // later calls.
        return MaxFullscreenAd.getInstanceLazy().getValue();
    }

    @NotNull
    public final List<SdkPlatform> getPlatforms() {
        return platforms;
    }
}
