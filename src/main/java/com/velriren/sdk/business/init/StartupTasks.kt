/*
 * Runs N1.init and then sets up AppsFlyer, in that order; run() does nothing else.
 */
package com.velriren.sdk.business.init

import com.velriren.sdk.N1
import com.velriren.sdk.business.push.AppsFlyerEventTracker

/** Start tasks that need the host activity: the SDK's native library and AppsFlyer. */
object StartupTasks {
    fun run() {
        N1.init()
        AppsFlyerEventTracker.initAppsFlyer()
    }
}
