/*
 * Defines string codes for ad formats, a process-wide counter that produces unique ad ids, and a
 * mapping from ad network names to numeric platform codes.
 */
package com.velriren.sdk.business.ad1;

import com.velriren.sdk.business.SdkCore;
import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicInt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdUtils {

    @NotNull
    public static final String typeAppOpen = "1";

    @NotNull
    public static final String typeBanner = "4";

    @NotNull
    public static final String typeInterstitial = "3";

    @NotNull
    public static final String typeReward = "6";

    /**
     * Shared by every generateId call and starts at 0. getAndIncrement hands each caller a
     * distinct number even under concurrency, so with prefix "abc" the ids run "abc_0", "abc_1"
     * and so on.
     */
    public static final AtomicInt idCounter = AtomicFU.atomic(0);

    @NotNull
    public static final String generateId() {
        return SdkCore.INSTANCE.getIdPrefix() + '_' + idCounter.getAndIncrement();
    }

    // Maps an ad network name to its numeric platform code; anything else yields 5.
    public static final int platformCode(@Nullable String platformName) {
        // Default result for null, unknown names and non-matching hashes.
        int i = 5;
        if (platformName != null) {
            // The equals check in each case confirms the match, so a different string with the
            // same hash still yields 5. Matching is case-sensitive: "admob" gives 7, "huawei" 6,
            // "bigo" 10 and "topon" 12, while "AdMob" or "max" gives 5.
            switch (platformName.hashCode()) {
                case -1206476313:
                    if (!platformName.equals("huawei")) return 5;
                    i = 6;
                    break;
                case 3023727:
                    if (!platformName.equals("bigo")) return 5;
                    i = 10;
                    break;
                case 92668925:
                    if (!platformName.equals("admob")) return 5;
                    i = 7;
                    break;
                case 110546420:
                    if (platformName.equals("topon")) return 12;
                    break;
            }
        }
        return i;
    }
}
