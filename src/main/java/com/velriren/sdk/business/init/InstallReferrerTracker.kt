/*
 * Reads the Play install referrer once per install and reports it, stopping for good once the
 * stored install_ref_sent flag is set. A successful connection either logs the referrer directly
 * or, when it carries a gclid, posts a tracking request in the background and retries it every 3
 * seconds until it succeeds. The first tracking response logs the install_ref event. A
 * disconnected or unavailable service makes it reconnect after 5 seconds, and every fifth such
 * event reports an error.
 */
package com.velriren.sdk.business.init

import android.content.pm.PackageManager
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

internal class InstallReferrerTracker {
    companion object {
        /**
         * Needs a current activity, and the !! throws without one; referrerClient is lazy, so this
         * first runs inside startReferrerConnection.
         */
        private fun createReferrerClient(): InstallReferrerClient {
            return InstallReferrerClient.newBuilder(ActivityHolder.currentActivity()!!).build()
        }
    }

    private val referrerClient by lazy { createReferrerClient() }
    /**
     * Shared by both disconnect paths across retries; only every fifth increment reports, so
     * counts 5 and 10 report while 1 to 4 do not.
     */
    private val disconnectCount = atomic(0)
    /**
     * Lets only the first tracking response, success or failure, log the install_ref event; the
     * sent flag is stored at the first success.
     */
    private val reportPending = atomic(true)

    /**
     * Runs the connection on the executor instead of the caller's thread.
     */
    fun scheduleReport() {
        TaskExecutor.execute {
            runScheduledReport()
        }
    }

    private fun runScheduledReport() {
        startReferrerConnection()
    }

    private fun reportInstall() {
        startReferrerConnection()
    }

    fun startReferrerConnection() {
        // Once a final report has stored the flag, no further connection is made.
        if (StorageManager.instance().getBoolean("install_ref_sent")) {
            return
        }
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Logger3.debug { "InstallReferrer onInstallReferrerSetupFinished-$responseCode" }
                when (responseCode) {
                    -1, 1 -> {
                        if (disconnectCount.incrementAndGet() % 5 == 0) {
                            ErrorReporter.report(ErrorEvent("install_ref_disconnected"))
                        }
                        TaskExecutor.schedule(5.seconds) {
                            reportInstall()
                        }
                    }
                    0 -> {
                        val details = referrerClient.installReferrer!!
                        // Without a gclid the plain referrer is logged as final, which sets the
                        // flag; with a gclid the flag waits for postTracking's callback.
                        if (!handleReferrerDetails(details)) {
                            trackEvent(details.installBeginTimestampSeconds, true) {
                                referrerParams(details)
                            }
                        }
                        // The connection can end right away because reportGclid only uses the
                        // captured details object.
                        referrerClient.endConnection()
                    }
                    else -> {
                        // Any other code reports an error and ends the connection without storing
                        // the flag, so a later call to startReferrerConnection connects again.
                        ErrorReporter.report(ErrorEvent("install_ref_fail-$responseCode"))
                        referrerClient.endConnection()
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                Logger3.debug { "InstallReferrer onInstallReferrerServiceDisconnected" }
                if (disconnectCount.incrementAndGet() % 5 == 0) {
                    ErrorReporter.report(ErrorEvent("install_ref_disconnected"))
                }
                TaskExecutor.schedule(5.seconds) {
                    startReferrerConnection()
                }
            }
        })
    }

    private fun trackEvent(timestamp: Long, isFinal: Boolean, data: () -> Map<String, Any?>) {
        // Logs only for a timestamp of zero or one past a fixed cutoff, but the flag is stored
        // whenever isFinal is true, even if nothing was logged.
        if (timestamp == 0L || timestamp > 1687795200) {
            SdkCore.pushManager.value.postAppLog(
                path = "/flowsdk/event",
                mapOf(
                    "event" to "install_ref",
                    "data" to data()
                ),
                mode = 1
            )
        }
        if (isFinal) {
            StorageManager.instance().putBoolean("install_ref_sent", true)
        }
    }

    private fun handleReferrerDetails(details: ReferrerDetails): Boolean {
        // Captures the text after "gclid=" up to the next "&": "utm_source=x&gclid=abc&y=1" gives
        // "abc"; a missing match returns false.
        val gclid = "gclid=([^&]+)".toRegex()
            .find(details.installReferrer)?.groupValues?.getOrNull(1)
            ?: return false

        TaskExecutor.execute { reportGclid(details, gclid) }
        return true
    }

    private fun reportGclid(details: ReferrerDetails, gclid: String) {
        // A live advertising id wins; the stored ad_id value is the fallback.
        val rdid = SdkCore.deviceInfo.adid ?: StorageManager.instance().getString("ad_id")

        // A missing or all-zero advertising id means ad tracking is limited
        val (adid, limitAdTracking) = when {
            rdid.isNullOrEmpty() -> "00000000-0000-0000-0000-000000000000" to "1"
            rdid.matches("[0-]+".toRegex()) -> rdid to "1"
            else -> rdid to "0"
        }
        // Any failure, including there being no current activity, yields an empty version name.
        val appVersion = runCatching {
            ActivityHolder.currentActivity()!!
                .packageManager.getPackageInfo(ActivityHolder.currentActivity()!!.packageName, PackageManager.GET_META_DATA).versionName
        }.getOrDefault("")
        val locale = Locale.getDefault()
        // For example "en_US; <model>; Build/<id>;".
        val userAgent = "${locale.language}_${locale.country}; ${Build.MODEL}; Build/${Build.ID};"
        // Uses the same cutoff as trackEvent; outside it nothing is posted and the flag is not
        // stored.
        if (isValidInstallTime(details.installBeginTimestampSeconds)) {
            postTracking(
                details, mapOf(
                    "ua" to userAgent,
                    "rdid" to adid,
                    "lat" to limitAdTracking,
                    "appv1" to appVersion,
                    "osv" to Build.VERSION.RELEASE,
                    "sdkv" to AppConfig.sdkVersion,
                    "gclid" to gclid
                )
            )
        }
    }

    private fun postTracking(details: ReferrerDetails, map: Map<String, Any?>) {
        val request = HttpRequest(
            method = "POST",
            url = SdkCore.buildUrl("/sdk/api/tracking")
        )

        // A null error counts as success; the other callback values are ignored.
        ChargeApi.request(request, map, 0, true) { error, _, _ ->
            val success = error == null
            // A first failure logs with the flag unset; a later successful retry sets it.
            if (reportPending.compareAndSet(true, false)) {
                // The outcome is appended to the referrer, so "gclid=abc" is logged as
                // "gclid=abc&msg=req_fail" after a failure.
                trackEvent(details.installBeginTimestampSeconds, success) {
                    val msg = if (success) "req_succ" else "req_fail"
                    mapOf(
                        "r" to details.installReferrer + "&msg=" + msg,
                        "c" to details.referrerClickTimestampSeconds,
                        "b" to details.installBeginTimestampSeconds,
                        "sc" to details.referrerClickTimestampServerSeconds,
                    )
                }
            } else if (success) StorageManager.instance().putBoolean("install_ref_sent", true)
            if (success) {
                return@request;
            }
            // Failures retry with the same details and map every 3 seconds, with no limit, until
            // one succeeds.
            TaskExecutor.schedule(3.seconds) {
                postTracking(details, map)
            }
        }
    }

    /**
     * The plain referrer fields that are logged when no gclid is found.
     */
    private fun referrerParams(details: ReferrerDetails) = mapOf(
        "r" to details.installReferrer,
        "c" to details.referrerClickTimestampSeconds,
        "b" to details.installBeginTimestampSeconds,
        "sc" to details.referrerClickTimestampServerSeconds
    )

    /**
     * Same rule as the check in trackEvent: zero or past the fixed cutoff.
     */
    private fun isValidInstallTime(timestamp: Long): Boolean {
        return timestamp == 0L || timestamp > 1687795200
    }
}
