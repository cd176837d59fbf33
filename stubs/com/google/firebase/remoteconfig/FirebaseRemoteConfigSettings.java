// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (firebase-config,
// not served here): the minimum fetch interval and fetch timeout the stand-in config uses.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    /** Twelve hours, the interval used until settings say otherwise. */
    static final long DEFAULT_MINIMUM_FETCH_INTERVAL_SECONDS = 12 * 60 * 60L;
    static final long DEFAULT_FETCH_TIMEOUT_SECONDS = 60L;

    private final long minimumFetchIntervalInSeconds;
    /**
     * Kept but never read; Firebase applies it as the fetch's network timeout.
     */
    private final long fetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
        fetchTimeoutInSeconds = builder.fetchTimeoutInSeconds;
    }

    /**
     * Package-private here, public in Firebase.
     */
    long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public static final class Builder {
        private long minimumFetchIntervalInSeconds = DEFAULT_MINIMUM_FETCH_INTERVAL_SECONDS;
        private long fetchTimeoutInSeconds = DEFAULT_FETCH_TIMEOUT_SECONDS;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("minimum fetch interval " + seconds + " is negative");
            }
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public Builder setFetchTimeoutInSeconds(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("fetch timeout " + seconds + " is negative");
            }
            fetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
