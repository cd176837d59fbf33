/*
 * Holds the network scheme name "https" and a 10-second timeout, both readable as static fields or
 * through getters.
 */
package com.velriren.sdk.common;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;
import org.jetbrains.annotations.NotNull;

public final class NetworkDefaults {

    @NotNull
    public static final String scheme = "https";

    // A kotlin.time.Duration of 10 seconds, held in its raw long form
    public static final long timeout = DurationKt.toDuration(10, DurationUnit.SECONDS);

    @NotNull
    public static final String getScheme() {
        return scheme;
    }

    /**
     * The timeout is computed at class load, not at compile time. Callers should rewrap it as a
     * Duration rather than read the long as a count of seconds or milliseconds.
     */
    public static final long getTimeout() {
        return timeout;
    }
}
