/*
 * Drives the SDK's init through a fresh InitEventHandler on EventBus against the test backend,
 * checking the Init answer, what reaches the backend, and the paths for stored config, auto start,
 * screen recording, popups and heartbeat. setUp starts and resets the backend and its init routes,
 * registers PushHeartBeat and builds a host activity. Each test then attaches the handler with
 * startInitHandler, posts Init through init and pumps the main looper with await until answers or
 * recorded requests show up. tearDown restores the uncaught handler captured when the test
 * instance was built.
 */
package com.velriren.sdk.business.init

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.valrorel.nativecrashcatching.manager.CrashCatchingSDK
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.backend.InitRoutes
import com.velriren.sdk.Velriren_DataInit
import com.velriren.sdk.Velriren_InitOptions
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.MetaConfig
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.SessionCounters
import com.velriren.sdk.business.init.model.ChargeType
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.storage.StorageManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InitFlowTest {
    /**
     * A getter, so each use sees the current test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when JUnit builds the test instance, before any init of this test has run.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var activity: Activity

    /** Runs the main looper (the queue's thread) until cond holds; network answers come from other threads. */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // check throws IllegalStateException after a 10 s wall-time deadline, which fails the
            // test; passes are 20 ms apart.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A fresh InitEventHandler on the queue, given the host activity as PushHeartBeat posts it. */
    private fun startInitHandler() {
        // Attached, then given OnCreate, then drained in this order, so the handler has the
        // activity before any Init is posted.
        EventBus.start(InitEventHandler())
        EventBus.post(EventType.OnCreate.ordinal, activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * answers keeps (code, data) in arrival order, so a test can check a first and a second init
     * separately; data is null when none is given.
     */
    private fun init(appv: String, answers: MutableList<Pair<Int, Velriren_DataInit?>>) =
        EventBus.post(EventType.Init.ordinal, Velriren_InitOptions(appv)) { code, _, data: Velriren_DataInit? ->
            answers += code to data
        }

    /** A phone's Play Store (the real installreferrer client binds to it) whose install referrer is referrer. */
    private fun playStoreWithReferrer(referrer: String) {
        val store = "com.android.vending"
        // The store's package, its referrer service and a matching intent filter let the referrer
        // client's bind resolve, and the bind returns the binder below.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store
            longVersionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = store }
        })
        val service = ComponentName(store, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            // The binder's only override returns the given referrer and a begin time in seconds,
            // so every bind reads the referrer passed in.
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000)
            }
        })
        // Removing the flag makes init treat the referrer as not yet sent.
        StorageManager.instance().remove("install_ref_sent")
    }

    @Before
    fun setUp() {
        Backend.start()
        BackendState.reset()
        InitRoutes.reset()
        // Registered on each test's new Application, since the previous one is gone.
        PushHeartBeat.register(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
    }

    /** Init installs the crash catcher, which ends the process on any uncaught throwable: not in this JVM. */
    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    @Test
    fun initAnswersAfterTheConfigFetchThenAtOnce() {
        // Put on the backend before init so the config fetch returns it and it comes back as
        // data.login_types.
        BackendState.config["login_types"] = "guest,google"
        playStoreWithReferrer("utm_source=google&gclid=abc123")
        startInitHandler()
        val answers = mutableListOf<Pair<Int, Velriren_DataInit?>>()
        init("1.0.3", answers)
        // The first answer waits on the config fetch, which runs off the main thread, so a single
        // idle would not be enough.
        await { answers.isNotEmpty() }
        val data = answers[0].second!!
        assertEquals(1, answers[0].first)
        assertEquals("1.0.3", data.appv)
        assertEquals(SdkCore.deviceInfo.deviceId, data.did)
        assertEquals("guest,google", data.login_types)
        // The crash catcher started without its native library (its data is kept only on success).
        assertEquals(SdkCore.config.appId, CrashCatchingSDK.getInstance().initData!!.appId)
        // Exactly one config request so far.
        assertEquals(1, BackendState.received("/sdk/api/config/").size)
        await { BackendState.received("/flowsdk/start").isNotEmpty() }
        // The start event's x parameter is JSON text; only the substring "gp":"0" is looked for in
        // it.
        assertTrue(BackendState.received("/flowsdk/start")[0].params["x"]!!.contains("\"gp\":\"0\""))
        // The install referrer's gclid goes to /sdk/api/tracking, then the referrer is logged once.
        await { BackendState.received("/flowsdk/event").any { it.params["x"].orEmpty().contains("install_ref") } }
        assertEquals("abc123", BackendState.received("/sdk/api/tracking").single().params["gclid"])
        assertTrue(BackendState.received("/flowsdk/event").single { it.params["x"].orEmpty().contains("install_ref") }
            .params["x"]!!.contains("gclid=abc123&msg=req_succ"))

        // A second Init answers straight away from what the first fetched: one idle is enough, the
        // new appv is echoed and the config count stays at one.
        init("1.0.4", answers)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, answers.size)
        assertEquals("1.0.4", answers[1].second!!.appv)
        assertEquals(1, BackendState.received("/sdk/api/config/").size)
    }

    @Test
    fun initAnswersFromTheStoredConfigWhenTheServerIsDown() {
        // A stored config in the JSON form the client keeps; init falls back to it.
        StorageManager.instance().putString("remote_configs", "{\"login_types\":\"guest\"}")
        // The URL is read before stopping and handed to the SDK through its backend property, so
        // requests go to an address where nothing listens.
        val url = Backend.url
        Backend.stop()
        System.setProperty(SdkCore.BACKEND_PROPERTY, url)
        try {
            startInitHandler()
            val answers = mutableListOf<Pair<Int, Velriren_DataInit?>>()
            init("2.0", answers)
            await { answers.isNotEmpty() }
            assertEquals(1, answers[0].first)
            assertEquals("guest", answers[0].second!!.login_types)
            assertEquals("guest", ConfigManager.getConfig("login_types"))
        } finally {
            // Restarted in finally so later tests have a backend even if this one fails.
            Backend.start()
        }
    }

    @Test
    fun autoStartConfigRunsInitAndLoginByThemselves() {
        Velriren_SDK.getPlatform() // the SDK started: login's manager is on the queue
        SdkCore.loginRecorder.reset() // a new process: nobody logged in yet
        // auto_start set to 1 is what makes the handler run init and login by itself, with no Init
        // posted.
        StorageManager.instance().putString("remote_configs", "{\"auto_start\":\"1\"}")
        // Cleared so the awaited log lines can only come from this test.
        ShadowLog.clear()
        try {
            startInitHandler()
            await { ShadowLog.getLogs().any { it.msg.startsWith("autoStart login callback") } }
        } finally {
            // Removed so later tests do not auto start.
            StorageManager.instance().remove("remote_configs")
        }
        val logged = ShadowLog.getLogs().map { it.msg }
        // The logged messages are the assertion message, so a failure shows what was logged.
        assertTrue(logged.toString(), "autoStart init callback, ret=1" in logged)
    }

    @Test
    fun screenRecordingBuildAnswersOnAWhiteListedDevice() {
        // Meta-data and MetaConfig.recordingScreen are both reset in finally, so later tests do
        // not see a recording build.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData = Bundle().apply { putString("RECORDING_SCREEN", "1") }
        // The device id is listed by the backend, so the checkWhiteDevice request answers yes and
        // data.screen is true.
        BackendState.whiteDevices += SdkCore.deviceInfo.deviceId
        try {
            startInitHandler()
            val answers = mutableListOf<Pair<Int, Velriren_DataInit?>>()
            init("3.0", answers)
            await { answers.isNotEmpty() }
            assertEquals(1, answers[0].first)
            assertTrue(answers[0].second!!.screen)
            assertEquals(1, BackendState.received("/sdk/api/checkWhiteDevice").size)
        } finally {
            info.metaData = null
            MetaConfig.recordingScreen = false
        }
    }

    @Test
    fun onlinePopupIsGivenUntilItWasFollowed() {
        // Synchronized because send's callbacks arrive from another thread.
        val results = Collections.synchronizedList(mutableListOf<PopupManager.Result>())
        // With no popup on the backend the first send gives code 2; after the online popup is
        // added the second gives 1 with its image and jump address; after record the third gives
        // 3.
        PopupManager.send(ChargeType.HEAR_BEAT, "15") { results += it }
        await { results.size == 1 }
        InitRoutes.popups["online"] = InitRoutes.Popup("https://img.example/a.png", "https://game.example/shop")
        PopupManager.send(ChargeType.HEAR_BEAT, "30") { results += it }
        await { results.size == 2 }
        PopupManager.record(ChargeType.HEAR_BEAT)
        // The next send only starts once the backend has received the record request, so the third
        // result follows it.
        await { BackendState.received("/sdk/api/recordPopup").isNotEmpty() }
        PopupManager.send(ChargeType.HEAR_BEAT, "45") { results += it }
        await { results.size == 3 }
        assertEquals(listOf(2, 1, 3), results.map { it.code })
        assertEquals("https://img.example/a.png", results[1].url)
        assertEquals("https://game.example/shop", results[1].jump)
    }

    @Test
    fun heartbeatIsCountedAndSentAsAnAppEvent() {
        // The app's own 60 s heartbeat, scheduled by an earlier class, may beat meanwhile: this call's beat
        // is counted past `before` and carries that count.
        val before = SessionCounters.getInstance().getHeartbeat()
        HeartBeatTask.sendHeartBeat()
        // The counter is raised before anything is sent, so this check needs no looper run.
        assertTrue(SessionCounters.getInstance().getHeartbeat() > before)
        await {
            // The x parameter is parsed as JSON; only a heartbeat event whose data._m_h1 count is
            // above before matches, so an earlier beat does not.
            BackendState.received("/flowapp/event").map { JSONObject(it.params["x"]!!) }
                .any { it.getString("event") == "heartbeat" && it.getJSONObject("data").getString("_m_h1").toInt() > before }
        }
    }
}
