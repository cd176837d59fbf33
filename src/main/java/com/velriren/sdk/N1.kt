/*
 * Loads the SDK's native library with ReLinker and declares the single-letter native entry points
 * next to one static method that shows a localized download-from-store dialog. Call init before
 * using any external function.
 */
package com.velriren.sdk

import android.content.Context
import com.getkeepsafe.relinker.ReLinker
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.ErrorReporter

// The native library binds its functions to this class and these method names.
internal object N1 {

    @JvmStatic
    fun downloadFromAppStore() {
        val localize = AppConfigLoader.localize(ResultCode.UIDownloadFromAppStore)
        AppConfigLoader.showDialogAsync(null, localize, true)
    }


    external fun a(context: Context, text: String): String
    external fun b(text: String): String
    external fun c(first: String, second: String): String
    external fun d(text: String): Array<String>
    external fun e(): Int
    external fun f(text: String): String
    external fun g(data: ByteArray)

    /**
     * Any throwable is passed to ErrorReporter and does not reach the caller. That includes the
     * one from the !! check when no activity is held.
     */
    fun init() {
        try {
            val activity = ActivityHolder.currentActivity()!!
            ReLinker.loadLibrary(activity, AppConfig.sdkName)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

}
