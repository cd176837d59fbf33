/*
 * One shared instance: FacebookLogin sets callbackManager while its login runs, and track is fed
 * every activity result. The Facebook manager sees every result, and a result whose request code
 * has no entry in BusinessUtil.statusCodes goes nowhere else.
 */
package com.velriren.sdk.business.fb

import com.facebook.CallbackManager
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.OnActivityResultData
import com.velriren.sdk.common.event.EventBus

/**
 * Routes the host activity's results: each goes to the Facebook login waiting for one, and to the
 * observer bound to its request code (BusinessUtil.putStatusCode: 6008 Google web login, 6010 web
 * charge).
 */
class ActivityResultTracker private constructor() {
    /** The callback manager of the Facebook login under way, if any. */
    @Volatile
    var callbackManager: CallbackManager? = null

    fun track(data: OnActivityResultData) {
        callbackManager?.onActivityResult(data.requestCode, data.resultCode, data.intent)
        // For example, a result with request code 6010 is posted, as the whole
        // OnActivityResultData, to the observer stored for that code.
        val observerId = BusinessUtil.statusCodes[data.requestCode] ?: return
        EventBus.post(observerId, data)
    }

    companion object {
        @JvmStatic
        val instance = ActivityResultTracker()
    }
}
