// Stand-in for Google's User Messaging Platform (UMP) ConsentForm, not the real library.
package com.google.android.ump;

import android.app.Activity;

/** A consent form; the stand-in never has one to give (consent is not required). */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
