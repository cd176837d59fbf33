/*
 * Carries one activity result. intentData is the intent's data URI as text, or null when the
 * intent or its data is missing.
 */
package com.velriren.sdk.business

import android.content.Intent

/**
 * An activity result of the host activity, posted at [ResultCodes.firstExtraCode] and to the
 * observer bound to its request code ([BusinessUtil.statusCodes]).
 */
data class OnActivityResultData(val requestCode: Int, val resultCode: Int, val intent: Intent?) {
    val intentData: String? get() = intent?.data?.toString()
}
