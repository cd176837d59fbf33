package com.velriren.sdk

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
}
