package com.velriren.sdk.business.ad1.max;

import java.lang.reflect.Method;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velriren.sdk.common.ActivityHolder;
import com.velriren.sdk.common.ErrorReporter;
import com.velriren.sdk.common.logger.Logger3;
import com.velriren.sdk.business.ad1.AdPlatform;
import com.velriren.sdk.business.ad1.FullscreenPlatform;
import com.velriren.sdk.business.ad1.SdkPlatform;
import com.velriren.sdk.helper.ResourceHelper;
import org.jetbrains.annotations.NotNull;

public final class MaxPlatform extends SdkPlatform {

    @NotNull
    public static final MaxPlatform instance = new MaxPlatform();

    @NotNull
    public static final String platformName = "max";

    public static final String describeConfig(AppLovinSdkConfiguration config) {
        String countryCode = config.getCountryCode();

        return "PlatformMax initialized - " + countryCode;
    }

    private static final String logDataSuccess() {
        return "AdSettings::setDataProcessingOptions success";
    }

    private static final String logDataFailure() {
        return "AdSettings::setDataProcessingOptions fail";
    }

    @NotNull
    public static final String logInitMessage() {
        return "PlatformMax initSDK";
    }

    @Override
    public void initSdk(int restartCount) {
        try {
            // Calls AdSettings.setDataProcessingOptions with no options, if that class is present
            final Class clazz = Class.forName("com.facebook.ads.AdSettings");
            final Method method = clazz.getMethod("setDataProcessingOptions", String[].class);
            // The receiver is null because the method is static. The empty String[] is wrapped so
            // that invoke passes it as the one argument instead of spreading it.
            method.invoke(null, new Object[]{new String[0]});
            Logger3.info(Logger3.INSTANCE, null, null, MaxPlatform::logDataSuccess, 3, null);
        } catch (Throwable error) {
            // Any failure here is only logged, never rethrown, so initSdk always goes on to
            // initialize AppLovin.
            Logger3.error(Logger3.INSTANCE, error, null, MaxPlatform::logDataFailure, 2, null);
        }
        Logger3.debug(Logger3.INSTANCE, null, null, MaxPlatform::logInitMessage, 3, null);
        // Consent is set before initialize is called below.
        AppLovinPrivacySettings.setHasUserConsent(true, ActivityHolder.getAppContext());

        String sdkKey = ResourceHelper.INSTANCE.getString("velriren_res_APPLOVIN_SDK_KEY");

        // An empty key is only reported, and initialization still goes ahead with it.
        if (sdkKey.length() == 0) {
            ErrorReporter.report(ErrorReporter.INSTANCE, new Throwable("PlatformMax sdkKey is empty"), false, 2, null);
        }

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, ActivityHolder.appContext)
                .setMediationProvider("max")
                .build();
        // onSdkInitialized runs once AppLovin finishes initializing.
        AppLovinSdk.getInstance(ActivityHolder.appContext).initialize(initConfig, MaxPlatform::onSdkInitialized);
    }

    @Override
    @NotNull
    public FullscreenPlatform getBanner() {
        Object value = MaxBannerAd.getInstanceLazy().getValue();
        return (MaxBannerAd) value;
    }

    @Override
    @NotNull
    public String getName() {
        return platformName;
    }

    @Override
    @NotNull
    public FullscreenPlatform getInterstitial() {
        Object value = MaxInterstitialAd.getInstanceLazy().getValue();
        return (MaxInterstitialAd) value;
    }

    public static final void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        // The lambda defers building the message until the logger uses it.
        Logger3.debug(Logger3.INSTANCE, null, null, () -> describeConfig(configuration), 3, null);
        // Later crash reports carry the country code that AppLovin returned.
        FirebaseCrashlytics.getInstance().setCustomKey("country", configuration.getCountryCode());
    }

    @Override
    @NotNull
    public AdPlatform createPlacement() {
        // Returns a new placement on each call, unlike the shared format instances above.
        return new MaxPlacement();
    }
}
