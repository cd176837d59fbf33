/*
 * Holds switches and client ids read from app meta-data by loadMetaData. The fields are volatile,
 * so other threads see the latest load.
 */
package com.velriren.sdk.business

import android.os.Bundle
import com.velriren.sdk.common.util.BundleUtils

object MetaConfig {

    @Volatile var recordingScreen = false
    @Volatile var androidClientId = ""
    @Volatile var primaryClientId = ""
    @Volatile var webClientId = ""
    @Volatile var webLoginEnabled = false

    fun loadMetaData(metaData: Bundle) {
        // Each flag is true only for the exact string "1".
        recordingScreen = "1" == BundleUtils.getString(metaData, "RECORDING_SCREEN")
        androidClientId = BundleUtils.getString(metaData, "velriren_res_GOOGLE_ANDROID_CLIENT_ID")
        webClientId = BundleUtils.getString(metaData, "velriren_res_GOOGLE_WEB_CLIENT_ID")
        webLoginEnabled = "1" == BundleUtils.getString(metaData, "velriren_res_GOOGLE_WEB_LOGIN_ENABLE")
    }
}
