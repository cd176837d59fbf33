/*
 * Drives SDK startup on the app side. initialize reports the launch, checks consent and asks for
 * notification permission on Android 13 and up, then fetches the push and installation tokens 30
 * seconds later. onAppActive binds the current activity, loads manifest metadata, wires crash
 * reporting and starts the background advertising-id lookup. Many methods here read the activity
 * from ActivityHolder and assert that it is present, so they depend on an activity having been
 * set, as onAppActive does. Remote config is set up by configureRemoteConfig and fetched by
 * fetchRemoteConfig, and its outcome arrives later as an EventBus post.
 */
package com.velriren.sdk.business.init

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.velriren.sdk.Velriren_InitOptions
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.MetaConfig
import com.velriren.sdk.business.PermissionResultData
import com.velriren.sdk.business.ResultCodes
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.business.ad1.ConsentManager
import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.business.push.PushListener
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.helper.ResourceHelper
import kotlin.time.DurationUnit
import kotlin.time.toDuration

open class SdkInitializer {

    // Always requests POST_NOTIFICATIONS, whatever permission is passed in.
    fun requestNotificationPermission(permission: String) {
        // Acts only on a result whose requestCode is the notification request code. An empty
        // grantResults array, which Android gives when the request is interrupted, is logged as a
        // denial, just like an explicit refusal.
        val eventHandler: (Int, PermissionResultData?, EventHandlerContext) -> Unit = { _, resultData, _ ->
            Logger3.debug { "requestNotificationPermission 请求权限回调" }
            if (resultData != null && resultData.requestCode == ResultCodes.notificationPermissionRequestCode) {
                val r = resultData.grantResults
                if (r.size == 0 || r[0] != PackageManager.PERMISSION_GRANTED) {
                    Logger3.debug { "requestNotificationPermission 请求权限回调 授予失败， 被拒绝" }
                } else {
                    Logger3.debug { "requestNotificationPermission 请求权限回调 授予成功" }
                }
            }
        }
        // The returned id is what putStatusCode pairs with the request code below.
        val observerId = EventBus.getEventQueue().addCountedObserver(1, eventHandler)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions make no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        Logger3.debug { "requestNotificationPermission 开始请求权限" }
        BusinessUtil.putStatusCode(ResultCodes.notificationPermissionRequestCode, observerId)
        val activity = ActivityHolder.currentActivity()
        // With no current activity the request is skipped without any log.
        activity?.requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), ResultCodes.notificationPermissionRequestCode)
    }

    /**
     * Below Android 13 it answers true for any permission asked about, not only notifications.
     * From 13 on it needs a current activity in ActivityHolder.
     */
    fun hasPermission(permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Logger3.debug { "checkNotificationPermission 在 Android 12 及以下版本，通知权限默认授予" }
            return true
        }
        val activity = ActivityHolder.currentActivity()!!
        val result = ContextCompat.checkSelfPermission(activity, permission)
        return result == PackageManager.PERMISSION_GRANTED
    }

    fun fetchRemoteConfig(eventId: Int, minFetchIntervalSeconds: Int) {
        val cb = RemoteConfigFetchListener(eventId)
        // 0 selects the no-argument fetch, which uses the minimum interval from the settings (720
        // s once configureRemoteConfig has run). Any other value is used as this call's own
        // interval, e.g. 60 becomes fetch(60L).
        if (minFetchIntervalSeconds == 0) {
            FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(cb)
        } else {
            FirebaseRemoteConfig.getInstance().fetch(minFetchIntervalSeconds.toLong()).addOnCompleteListener(cb)
        }
    }

    /**
     * Steps run in this order: init event, consent check, notification permission, then the
     * delayed token fetches.
     */
    open fun initialize(data: Velriren_InitOptions): Unit {
        if (data.showSdkPrivacy) {
            // Only touches the object so that it gets initialized.
            NoopLoginCallback
        }
        PushListener.initialize()
        val dict = mutableMapOf<String, String>()
        // The init event carries gp = "1" when the Play Store is installed, otherwise "0".
        dict["gp"] = if (BusinessUtil.isPlayStoreInstalled()) { "1" } else { "0" }
        InitEventReporter.reportInit(params = dict)
        ConsentManager.checkAndRequestConsent()

        if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            requestNotificationPermission(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The token fetches wait 30 seconds, and fetchPushToken needs a current activity at that
        // moment.
        TaskExecutor.schedule(30.toDuration(DurationUnit.SECONDS)) {
            fetchPushToken()
            fetchInstallationToken()
        }
    }
    /**
     * checkNative runs only after fn returns normally. If fn throws, checkNative is skipped.
     */
    open fun runThenFlush(fn: () -> Unit) {
        fn()
        NativeInitializer.checkNative()
    }

    fun fetchPushToken() {
        // An activity-scoped listener is removed by Play services when that activity stops, so a
        // token that arrives afterwards is not logged.
        FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(ActivityHolder.currentActivity()!!, ::logTokenIfSuccessful)
    }

    fun fetchInstallationToken() {
        // false returns the cached installation token unless it has expired, rather than forcing a
        // refresh.
        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(::logTokens)
    }

    fun configureRemoteConfig() {
        // Fetches made within 720 seconds (12 minutes) of the last one return the cached values,
        // and a single fetch may take up to 30 seconds before it times out.
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(720)
            .setFetchTimeoutInSeconds(30)
            .build()
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(remoteConfigSettings)
    }

    fun scheduleAdIdFetch() {
        // getAdvertisingIdInfo blocks and must not be called on the main thread, so it runs on the
        // background pool.
        TaskExecutor.Pools.background.execute(::storeAdvertisingId)
    }
    
    open fun onAppActive(activity: Any?) {
        // The argument must be a non-null Activity, or this cast throws.
        val act = activity as Activity
        // Set first, because later steps read the activity from ActivityHolder, including the
        // ad-id lookup started below.
        ActivityHolder.setActivity(act)
        // Metadata is loaded only when the manifest's application entry has a meta-data bundle.
        ResourceHelper.getApplicationInfo(act).metaData?.let(MetaConfig::loadMetaData)
        PushHeartBeat.register(act.application)
        EventBus.post(EventType.OnBecomeActive.ordinal, sticky = true)
        SdkCore.config.refresh()
        // From here on, crash reports carry the device id as user id, and CrashReportHandler
        // becomes the ErrorReporter callback.
        FirebaseCrashlytics.getInstance().setUserId(
            SdkCore.deviceInfo.deviceId
        )
        ErrorReporter.setCallback(CrashReportHandler())
        scheduleAdIdFetch()
        StartupTasks.run()
    }

    fun onPause() {
    }

    open fun applyRemoteConfig() {
    }

    fun isEnabled(): Boolean {
        return false
    }

    fun isInitialized(): Boolean {
        return MetaConfig.recordingScreen
    }

    open fun logMainIntentData(activity: Any?) {
        Logger3.debug {
            "mainIntentData - " + NativeInitializer.consumeLaunchUri()
        }
    }

    companion object {
        fun storeAdvertisingId() {
            // A failed lookup yields null; then nothing is stored and FAIDReady is not posted.
            val adId = getAdvertisingId()
            if (adId != null) {
                // deviceInfo is updated before FAIDReady is posted, so the id is already in place
                // when the event goes out.
                SdkCore.deviceInfo.adid = adId
                EventBus.post(EventType.FAIDReady.ordinal)
                ActivityHolder.setAdId(adId)
                StorageProvider.getStorage(StorageManager).putString(
                    "ad_id",
                    adId
                )
            }
        }

        private fun logTokenIfSuccessful(task: Task<String>) {
            // A failed token task is dropped without logging.
            if (!task.isSuccessful) return
            Logger3.debug { "fcmToken=" + task.result }
        }

        private fun logTokens(task: Task<InstallationTokenResult>) {
            if (!task.isSuccessful) return
            // A successful task can still hold no result, and then nothing is logged.
            if (task.result == null) return
            Logger3.info { "abToken=" + task.result!!.token }
        }

        fun setUserProperty2(key: String, value: String) {
            // Requires a current activity, from which the Analytics instance is obtained.
            val activity = ActivityHolder.currentActivity()!!
            FirebaseAnalytics.getInstance(activity).setUserProperty(key, value)
        }

        fun getAdvertisingId(): String? {
            try {
                // Any Throwable here, including a missing activity or a Play services error, is
                // passed to ErrorReporter and turned into a null result.
                val activity = ActivityHolder.currentActivity()!!
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                return adInfo.id
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
            return null
        }

        fun getRemoteString(k: String): String {
            return FirebaseRemoteConfig.getInstance().getString(k)
        }

        /** The notification permission as the white-device check sends it: "1" granted, "0" not, null without an activity. */
        fun permissionDefaultLog(): String? {
            val activity = ActivityHolder.currentActivity() ?: return null
            val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            return if (granted == PackageManager.PERMISSION_GRANTED) "1" else "0"
        }
    }
}
