// Stand-in for Google's User Messaging Platform (UMP) UserMessagingPlatform, not the real library.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** One consent state per app; loading a form fails while none is available (consent not required). */
public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        // Always fails, even where consent is required; UMP would load the form.
        new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentFormLoadFailure(
                new FormError("No available form can be built (consent status "
                        + consentInformation.getConsentStatus() + ").")));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
