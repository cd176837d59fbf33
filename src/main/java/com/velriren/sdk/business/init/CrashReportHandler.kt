/*
 * Forwards each error it receives to Crashlytics as a recorded non-fatal exception.
 */
package com.velriren.sdk.business.init

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velriren.sdk.common.ErrorCallback

class CrashReportHandler : ErrorCallback {
    override fun onError(t: Throwable) {
        return FirebaseCrashlytics.getInstance().recordException(t)
    }
}
