// Stand-in for com.appsflyer.AppsFlyerConversionListener (af-android-sdk, not served here): the
// install-conversion callbacks AppsFlyerLib.start(...) answers through.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
