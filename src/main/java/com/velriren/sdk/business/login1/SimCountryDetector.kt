/*
 * Decides once whether a ready SIM reports country "cn" and caches the answer as 1 or 0.
 * queryChinaFlag returns a cached value straight away on the caller's thread; otherwise
 * detectChinaSim runs on TaskExecutor, stores the flag and then calls back.
 */
package com.velriren.sdk.business.login1

import android.content.Context
import android.telephony.TelephonyManager
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.executor.TaskExecutor
import java.util.Locale

internal object SimCountryDetector {

    // 1 when a ready SIM reports country "cn", otherwise 0; null until detected.
    @Volatile var cachedChinaFlag: Int? = null

    fun queryChinaFlag(fn: (Int) -> Unit) {
        val cached = cachedChinaFlag
        if (cached != null) {
            fn(cached)
            return
        }
        TaskExecutor.execute { detectChinaSim(fn) }
    }

    private fun detectChinaSim(callback: (Int) -> Unit) {
        var flag = 0
        try {
            val activity = ActivityHolder.currentActivity()!!
            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                val countryIso = tm.simCountryIso
                // Lowercasing with Locale.ROOT lets "CN" match whatever the device locale is.
                if ("cn" == countryIso.lowercase(Locale.ROOT)) {
                    flag = 1
                }
            }
        } catch (e: Throwable) {
            // Any failure, including a missing current activity, leaves flag at 0, and that 0 is
            // still cached below, so later queries do not retry.
            ErrorReporter.report(e)
        }
        cachedChinaFlag = flag
        callback(flag)
    }
}
