/*
 * Holds three static entry points that the game's activity forwards to, and @JvmStatic lets Java
 * call them on the class itself. Back shows a new ExitDialog. Activity results go to EventBus
 * under ResultCodes.firstExtraCode, packed as one OnActivityResultData. Permission results are
 * posted only when BusinessUtil.statusCodes maps the request code to an event code; a request code
 * without an entry is dropped silently.
 */
package com.velriren.sdk

import android.content.Intent
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.OnActivityResultData
import com.velriren.sdk.business.PermissionResultData
import com.velriren.sdk.business.ResultCodes
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.helper.dialog.ExitDialog

/**
 * Calls the game's Android activity forwards to the SDK.
 */
object Velriren_SDKAndroid {
    /** The back key: asks whether to leave the game. */
    @JvmStatic
    fun onBackPressed() {
        ExitDialog().show()
    }

    /** An activity result: to the SDK's result handler, which hands it to the one waiting for it. */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        EventBus.post(ResultCodes.firstExtraCode, OnActivityResultData(requestCode, resultCode, data))
    }

    /** A permission result: to the observer that asked with this request code. */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        BusinessUtil.statusCodes[requestCode]?.let { EventBus.post(it, PermissionResultData(requestCode, permissions, grantResults)) }
    }
}
