// Stand-in for AppLovin SDK's AppLovinSdkInitializationConfiguration, not the real library.
package com.applovin.sdk;

import android.content.Context;

/** The SDK key and mediation provider an initialization uses. */
public final class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;

    private AppLovinSdkInitializationConfiguration(String sdkKey, String mediationProvider) {
        this.sdkKey = sdkKey;
        // Nothing in this stub reads the provider; the real SDK uses it at initialization.
        this.mediationProvider = mediationProvider;
    }

    String sdkKey() {
        return sdkKey;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    public static final class Builder {
        private final String sdkKey;
        private String mediationProvider;

        private Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider);
        }
    }
}
