/*
 * Sets up the AppLovin SDK as the "max" network and hands out its ad objects for each format.
 * initialize first tries a reflective data-processing call, then sets user consent and reads the
 * SDK key from app metadata. It then starts SDK initialization, whose completion callback logs and
 * records the country code. Interstitial and reward objects come from shared lazy instances, while
 * banners are created fresh on each call.
 */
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
    public void initialize(int restartCount) {
        try {
            // Calls AdSettings.setDataProcessingOptions with no options, if that class is present
            final Class clazz = Class.forName("com.facebook.ads.AdSettings");
            final Method method = clazz.getMethod("setDataProcessingOptions", String[].class);
            // The target is null because the method is static. The empty String[] is wrapped in an
            // Object[] so invoke treats it as the single parameter rather than as an argument list
            // of length zero.
            method.invoke(null, new Object[]{new String[0]});
            Logger3.info(MaxPlatform::logDataSuccess);
        } catch (Throwable error) {
            Logger3.error(error, MaxPlatform::logDataFailure);
        }
        Logger3.debug(MaxPlatform::logInitMessage);
        AppLovinPrivacySettings.setHasUserConsent(true, ActivityHolder.getAppContext());

        String sdkKey = ResourceHelper.INSTANCE.getMetaData("velriren_res_APPLOVIN_SDK_KEY");

        // An empty key is reported but not rejected, and initialization still proceeds with it.
        if (sdkKey.length() == 0) {
            ErrorReporter.report(new Throwable("PlatformMax sdkKey is empty"));
        }

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, ActivityHolder.appContext)
                .setMediationProvider("max")
                .build();
        // When initialization completes, onSdkInitialized receives the SDK configuration.
        AppLovinSdk.getInstance(ActivityHolder.appContext).initialize(initConfig, MaxPlatform::onSdkInitialized);
    }

    @Override
    @NotNull
    public FullscreenPlatform createRewardPlatform() {
        // Repeated calls return the same lazily created instance.
        return MaxRewardAd.getInstanceLazy().getValue();
    }

    @Override
    @NotNull
    public String getNetworkName() {
        return platformName;
    }

    @Override
    @NotNull
    public FullscreenPlatform createInterstitialPlatform() {
        return MaxInterstitialAd.getInstanceLazy().getValue();
    }

    public static final void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        Logger3.debug(() -> describeConfig(configuration));
        // Tags later crash reports with the country code the SDK reported.
        FirebaseCrashlytics.getInstance().setCustomKey("country", configuration.getCountryCode());
    }

    @Override
    @NotNull
    public AdPlatform createBannerPlatform() {
        // Returns a new banner platform on each call, unlike the shared format instances above.
        return new MaxBannerAd();
    }
}
