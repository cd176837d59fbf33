/*
 * Extends the base SDK initializer with analytics identity, crash-stack reporting, ad platform
 * loading and an app-review flow. initialize sets up the Facebook and Firebase trackers and
 * schedules the install-referrer report before the base class runs. runThenFlush may hold the
 * caller's action behind an asynchronous device check, then starts native checks and crash
 * collection. The review flow spans two calls: showReviewPopup stores reviewRequestTime when the
 * user accepts, and the next logMainIntentData compares the elapsed time against 5000 ms to pick
 * the reward, then clears the timestamp.
 */
package com.velriren.sdk.business.init

import android.content.Intent
import android.net.Uri
import com.valrorel.nativecrashcatching.FlowCrashLib
import com.valrorel.nativecrashcatching.entity.CrashInitData
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velriren.sdk.Velriren_InitOptions
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.MetaConfig
import com.velriren.sdk.business.MetaDataLookup
import com.velriren.sdk.business.OnActivityResultData
import com.velriren.sdk.business.OnToyoRef
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.ResultCodes
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.WhiteDeviceChecker
import com.velriren.sdk.business.init.model.ChargeType
import com.velriren.sdk.business.ad1.AdPlatforms
import com.velriren.sdk.business.fb.ActivityResultTracker
import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.business.mudi.StoreGuideTwoDialog
import com.velriren.sdk.business.push.FacebookEventTracker
import com.velriren.sdk.business.push.FirebaseEventTracker
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.event.EventQueue
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.TimeUtil
import com.velriren.sdk.common.util.exit
import com.velriren.sdk.helper.ResourceHelper

class InitTask(
    val manager: InitEventHandler
) : SdkInitializer() {
    /**
     * Written on every logMainIntentData call and readable from outside, but only this class can
     * set it.
     */
    var lastResumeTime = 0L
        private set
    /**
     * Zero means no review is pending; it is non-zero only between an accepted popup and the next
     * logMainIntentData call.
     */
    private var reviewRequestTime = 0L

    override fun initialize(data: Velriren_InitOptions) {
        FacebookEventTracker.getInstance().initLogger()
        FirebaseEventTracker.getInstance().runSafely { firebaseAnalytics ->
            fetchAppInstanceId(firebaseAnalytics)
        }
        InstallReferrerTracker().scheduleReport()
        // The base initializer runs last, after the trackers and the referrer report are set up.
        super.initialize(data)
    }

    override fun runThenFlush(action: () -> Unit) {
        // When already initialized, the action waits for one Boolean result from the white device
        // check, and a false result calls exit() instead. Otherwise the action runs at once.
        if (isInitialized()) {
            // The observer is registered before the check starts, and its token is handed to
            // checkWhiteDeviceAsync.
            EventBus.getEventQueue().addCountedObserver<Boolean>(1) { _, success, _ ->
                if (success) {
                    action.invoke()
                } else {
                    exit()
                }
            }.let { token ->
                WhiteDeviceChecker.checkWhiteDeviceAsync(token)
            }
        } else {
            action.invoke()
        }
        // Runs in both branches right after the check is started, without waiting for the action.
        NativeInitializer.checkNative()
        initFlowCrash()
    }

    override fun onAppActive(data: Any?) {
        super.onAppActive(data)
        // initAnalytics comes first so the identity is set on an initialized tracker.
        FirebaseEventTracker.getInstance().also {
            it.initAnalytics()
            FirebaseEventTracker.getInstance().runSafely { firebaseAnalytics ->
                setAnalyticsIdentity(firebaseAnalytics)
            }
        }
        // loadAdPlatforms dereferences the current activity with !!, so it throws if none is held
        // when the task runs.
        TaskExecutor.execute {
            loadAdPlatforms()
        }
    }

    override fun logMainIntentData(data: Any?) {
        lastResumeTime = TimeUtil.now()
        if (reviewRequestTime != 0L) {
            val reward: String
            // Example: popup accepted at 10000 and resume at 13000 gives 3000 ms, under 5000, so
            // the reward is "0" and StoreGuide Fail is posted. A resume at 16000 gives 6000 ms, so
            // the reward is "1", REVIEW is recorded and the second guide dialog is shown if a
            // callback instance exists.
            if (lastResumeTime - reviewRequestTime < 5000L) {
                Logger3.info { "checkStoreGuide not enough 5 second" }
                reward = "0"
                EventBus.post(EventType.StoreGuide.ordinal, 0, ResultCode.Fail.ordinal, null)
            } else {
                PopupManager.record(ChargeType.REVIEW)
                Logger3.info { "checkStoreGuide2 show" }
                reward = "1"
                if (NoopLoginCallback.instance != null) {
                    StoreGuideTwoDialog().showGuideDialog()
                }
            }
            // Clearing the timestamp means each accepted popup yields exactly one popup_return
            // event. Later resumes skip this block.
            reviewRequestTime = 0L
            Velriren_SDK.pushEvent(
                "popup_return",
                mapOf("type" to "review", "reward" to reward)
            )
        }
    }

    override fun applyRemoteConfig() {
        // Can only turn web login on. Any other value leaves the current flag as it is.
        if (getRemoteConfigString("gg_web_login_enable") == "1") {
            MetaConfig.webLoginEnabled = true
        }
    }

    fun createEventHandler(): EventManager {
        val queue = EventBus.getEventQueue()
        // Registers OnToyoRef under an empty key for thirdExtraCode. The returned handler covers
        // firstExtraCode separately.
        queue.register("", EventReceiver(ResultCodes.thirdExtraCode, OnToyoRef))
        return ActivityResultHandler()
    }

    class ActivityResultHandler : EventManager {
        /**
         * Has no attach work and no observers. Its single handler only logs activity results and
         * forwards them to the tracker.
         */
        override fun onAttach(queue: EventQueue) {}
        override fun getObservers(): List<EventObserver<*>> = emptyList()
        override fun getHandlers(): List<EventHandler<*, *>> = listOf(
            EventReceiver(ResultCodes.firstExtraCode, ::onActivityResult)
        )

        fun onActivityResult(
            eventId: Int,
            data: OnActivityResultData,
            context: EventHandlerContext
        ) {
            Logger3.info { "onActivityResult - $data" }
            ActivityResultTracker.instance.track(data)
        }
    }

    fun initFlowCrash() {
        try {
            // The builder takes its app id and SDK version from SdkCore and its domain from
            // AppConfig.host.
            val crashInitData = CrashInitData.getInstance()
                .setAppId(SdkCore.config.appId)
                .setBis("hwapp")
                .setCh("Firebase")
                .setSdkv(SdkCore.deviceInfo.sdkVersion)
                .setDoMain(AppConfig.host)
            Logger3.info { "initFlowCrash start" }
            // A missing current activity throws here and is caught below. Once init calls back,
            // the stored stacks are fetched, reported and then deleted.
            FlowCrashLib.getInstance().init(
                ActivityHolder.currentActivity()!!,
                crashInitData
            ) { ret, msg ->
                Logger3.info {
                    "initFlowCrash ret=$ret, msg=$msg"
                }
                FlowCrashLib.getInstance().getErrStack(
                    crashInitData.appId
                ) { crashRet, javaCrash, nativeCrash ->
                    Logger3.info {
                        "Crash ret=$crashRet, javaC=$javaCrash, nativeC=$nativeCrash"
                    }
                    // Only stacks longer than 5 characters are sent. Java and native stacks become
                    // separate events, both with mode 2.
                    if (javaCrash != null && javaCrash.isNotEmpty() && javaCrash.length > 5) {
                        SdkCore.pushManager.value.trackEvent(
                            "crash_java",
                            mapOf("msg" to javaCrash),
                            mode = 2
                        )
                    }
                    if (nativeCrash != null && nativeCrash.isNotEmpty() && nativeCrash.length > 5) {
                        SdkCore.pushManager.value.trackEvent(
                            "crash_c",
                            mapOf("msg" to nativeCrash),
                            mode = 2
                        )
                    }
                    // Deleted whether or not anything was sent, so the same stacks are not
                    // reported on a later launch.
                    FlowCrashLib.getInstance()
                        .delErrStack(crashInitData.appId)
                }
            }
        } catch (e: Throwable) {
            // Reports a wrapped message first, then the original throwable.
            ErrorReporter.report(Exception("initFlowCrash error, msg=${e.message}"))
            ErrorReporter.report(e)
        }
    }

    private fun loadAdPlatforms() {
        val applicationInfo = ResourceHelper.getApplicationInfo(ActivityHolder.currentActivity()!!)
        // Each platform gets its own MetaDataLookup over the same ApplicationInfo before
        // initialize(0).
        AdPlatforms.platforms.forEach { platform ->
            platform.setMetaDataLookup(
                MetaDataLookup(applicationInfo)
            )
            platform.initialize(0)
        }
    }

    fun requestReviewOrStore() {
        // requestInAppReview always returns true, so the Play Store page opens only when
        // review_shop is "1".
        val isNotReviewShop = FirebaseRemoteConfig.getInstance().getString("review_shop") != "1"
        if (isNotReviewShop && requestInAppReview()) {
            return
        }
        openPlayStore()
    }

    fun requestInAppReview(): Boolean {
        val reviewManager = ReviewManagerFactory.create(ActivityHolder.currentActivity()!!)
        // Asynchronous. RequestView Success is posted whether the flow completes or the request
        // fails; on failure the exception is reported first.
        reviewManager.requestReviewFlow().addOnCompleteListener { result ->
            if (result.isSuccessful) {
                val reviewInfo = result.result
                reviewManager.launchReviewFlow(ActivityHolder.currentActivity()!!, reviewInfo)
                    .addOnCompleteListener { EventBus.post(EventType.RequestView.ordinal, 1, ResultCode.Success.ordinal) }
            } else {
                ErrorReporter.report(result.exception!!)
                EventBus.post(EventType.RequestView.ordinal, 1, ResultCode.Success.ordinal)
            }
        }
        // Returns before the request finishes, so the result never reflects its outcome.
        return true
    }

    fun openPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW)
        // Targets the current activity's package name. setPackage limits the intent to the Play
        // Store app, and NEW_TASK lets it start in a new task.
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${ActivityHolder.currentActivity()!!.packageName}")
        intent.setPackage("com.android.vending")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityHolder.currentActivity()!!.startActivity(intent)
        // Posted right after the launch, not when the user comes back.
        EventBus.post(EventType.RequestView.ordinal, 1, ResultCode.Success.ordinal)
    }

    companion object {
        fun setUserProperty(key: String, value: String) {
            // The property is set only through runSafely.
            FirebaseEventTracker.getInstance().runSafely { firebaseAnalytics ->
                firebaseAnalytics.setUserProperty(key, value)
            }
        }

        fun getRemoteConfigString(k: String): String {
            return FirebaseRemoteConfig.getInstance().getString(k)
        }

        private fun setAnalyticsIdentity(firebaseAnalytics: FirebaseAnalytics) {
            SdkCore.deviceInfo.let { deviceInfo ->
                firebaseAnalytics.setUserId(deviceInfo.deviceId)
                firebaseAnalytics.setUserProperty("did", deviceInfo.deviceId)
            }
        }

        private fun fetchAppInstanceId(firebaseAnalytics: FirebaseAnalytics) {
            // The listener is attached only for success, so a failed lookup leaves faid unchanged.
            firebaseAnalytics.appInstanceId.addOnSuccessListener(::setAppInstanceId)
        }

        private fun setAppInstanceId(id: String?) {
            // A null id is ignored, so FAIDReady is posted only after a faid is stored.
            if (id != null) {
                SdkCore.deviceInfo.faid = id
                EventBus.post(EventType.FAIDReady.ordinal, null, true)
            }
        }
    }

    /**
     * The popup event is pushed before any callback. With no callback instance nothing more
     * happens and reviewRequestTime stays as it is. Acceptance stamps the time that
     * logMainIntentData later checks; declining posts StoreGuide Fail.
     */
    fun showReviewPopup(source: String) {
        Velriren_SDK.pushEvent("popup", mapOf("type" to "review"))
        NoopLoginCallback.instance?.onResult(source) { success ->
            if (success) {
                Velriren_SDK.pushEvent("popup_click", mapOf("type" to "review"))
                reviewRequestTime = TimeUtil.now()
            } else {
                Velriren_SDK.pushEvent("popup_cancel", mapOf("type" to "review"))
                EventBus.post(EventType.StoreGuide.ordinal, 0, ResultCode.Fail.ordinal, null)
            }
        }
    }
}
