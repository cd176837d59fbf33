// Stand-in for AppLovin SDK's AppLovinPrivacySettings, not the real library.
package com.applovin.sdk;

import android.content.Context;

/** Keeps the user's consent flag the app sets. */
public final class AppLovinPrivacySettings {
    private static volatile Boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        // Stored only; the real class also returns it.
        hasUserConsent = consent;
    }
}
