// Stand-in for AppLovin SDK's AppLovinSdk, not the real library.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.Locale;

/**
 * One SDK per app. Initializing with a non-empty SDK key succeeds and the listener hears, on the
 * main thread, a configuration whose country is the device locale's; with an empty key
 * initialization fails (logged) and the listener is not called.
 */
public final class AppLovinSdk {
    /**
     * A fixed text, not an SDK version number.
     */
    public static final String VERSION = "stand-in";

    private static AppLovinSdk instance;

    private final Context context;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String key = config.sdkKey();
            if (key == null || key.trim().isEmpty()) {
                Log.e("AppLovinSdk", "Unable to initialize: the SDK key is empty");
                return;
            }
            // The country comes from the device locale here; in the real SDK the configuration's
            // country is determined by AppLovin's servers.
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(locale.getCountry());
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
