/*
 * Reads screen size and orientation from the application context's resources on each call. Nothing
 * is cached.
 */
package com.velriren.sdk.helper

import android.content.res.Configuration
import com.velriren.sdk.common.ActivityHolder

object ScreenHelper {
    /** "WxH" in pixels, e.g. "1080x1920". */
    fun screenSize(): String {
        val dm = ActivityHolder.appContext.resources.displayMetrics
        return "${dm.widthPixels}x${dm.heightPixels}"
    }

    fun isLandscape(): Boolean =
        ActivityHolder.appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
