// Stand-in for AppLovin SDK's AppLovinSdkConfiguration, not the real library.
package com.applovin.sdk;

/** What initialization found out; the country comes from the device's locale. */
public final class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
