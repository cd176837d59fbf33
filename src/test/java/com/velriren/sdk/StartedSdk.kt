/*
 * Brings the whole SDK up once per JVM and gives each test a fresh host activity on top of it.
 * start resets the backend's recorded state, re-attaches PushHeartBeat to the current Application,
 * triggers the SDK's one-time start through Velriren_SDK.getPlatform, then builds and registers a
 * UnityPlayerActivity. finish must follow every start: it backgrounds that activity and puts back
 * the uncaught-exception handler saved in start. In between, tests pump the main looper with idle
 * or await, where the SDK's queue runs, and collect Unity callback results with Answers.
 */
package com.velriren.sdk

import android.app.Application
import android.os.Looper
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.init.ConfigManager
import com.velriren.sdk.business.init.PushHeartBeat
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.JsonUtils
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * The program started as the game starts it, for job tests through Velriren_UnityPlugin, UnityBridge and
 * Velriren_SDK: the backend replacement, the app of the manifest (Velriren_Application), the SDK's start
 * (the first use of Velriren_SDK) and the game's activity (UnityPlayerActivity).
 *
 * All test classes run in one JVM and Robolectric keeps statics across them, while each test gets a new
 * Application: the SDK starts once per JVM (as once per process) and each test's app and activity become
 * the ones it works with. Job tests live in this package: surefire runs the classes in alphabetical order,
 * so they run before the area tests (com.velriren.sdk.business.*, common.*), which attach managers of
 * their own in place of the program's.
 */
object StartedSdk {
    /**
     * A getter, read on every access, so it always names the current test's Application and never
     * one cached from an earlier test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: UnityPlayerActivity
    /** Drives the activity's lifecycle (e.g. pause().stop() to the background, start().resume() back). */
    lateinit var controller: ActivityController<UnityPlayerActivity>
    /**
     * Saved by start before the SDK's init can replace the default handler, and put back by
     * finish; null when no default handler was set.
     */
    private var crashHandler: Thread.UncaughtExceptionHandler? = null

    /** Starts (or rejoins) the program for one test; call [finish] after it. */
    fun start(): UnityPlayerActivity {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Backend.start()
        // The backend state and the list of messages sent to Unity are reset before anything of
        // this test runs, so later checks on them see only this test's traffic.
        BackendState.reset()
        UnityPlayer.clearSentMessages()
        // Velriren_Application registers PushHeartBeat's lifecycle callbacks on the JVM's first app only.
        app.unregisterActivityLifecycleCallbacks(PushHeartBeat.instance)
        app.registerActivityLifecycleCallbacks(PushHeartBeat.instance)
        // The first use of Velriren_SDK starts the SDK (every manager attached, the queue started).
        Velriren_SDK.getPlatform()
        // Lets what the SDK's start posted to the main looper run before the activity is created.
        idle()
        // setup() takes the activity through create, start and resume, so lifecycle callbacks see
        // it come to the foreground.
        controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        activity = controller.get()
        // The SDK keeps the first host activity of the process; each test here has its own.
        ActivityHolder.setActivity(activity)
        // Runs what the activity's creation and the holder change posted before the test gets the
        // activity.
        idle()
        return activity
    }

    /**
     * The test's activity goes to the background (PushHeartBeat counts the started activities, so the
     * next test's activity is the only one in the foreground). Init installs the crash catcher, which
     * ends the process on any uncaught throwable: not in this JVM.
     */
    fun finish() {
        // An activity the test already destroyed is skipped; a live one is paused then stopped,
        // which leaves it created but not started.
        if (!activity.isDestroyed) controller.pause().stop()
        // Runs what the pause and stop posted, so nothing of this test is left on the looper for
        // the next one.
        idle()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    /** The server config, kept by the backend and stored as the client stores /sdk/api/config/'s answer. */
    fun useConfig(vararg config: Pair<String, String>) {
        // Replaces rather than merges: after useConfig("login_types" to "guest") the backend
        // config holds exactly that one key, whatever an earlier call put.
        BackendState.config.clear()
        BackendState.config.putAll(config)
        StorageManager.instance().putString("remote_configs", JsonUtils.toJsonElement(BackendState.config.toMap()).toString(), true)
        // Both config holders are reloaded right after the store, so the new values apply without
        // another fetch.
        SdkCore.config.refresh()
        ConfigManager.loadRemoteConfigs()
    }

    /** Runs what waits on the main looper (the queue's thread). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done() (network answers arrive from other threads). */
    fun await(what: String = "condition", done: () -> Boolean) {
        // A 10 s wall-time deadline; the looper runs before each check so answers already posted
        // are handled, and each pass sleeps 10 ms, so a condition that never holds takes about
        // 1000 passes before fail.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** What a Unity callback received: onFinish(code, msg, data) per call. */
    class Answers : Velriren_UnityCallback {
        /**
         * Synchronized because onFinish may be called from a thread other than the test's.
         */
        val list: MutableList<Triple<Int, String, String>> = Collections.synchronizedList(mutableListOf())
        override fun onFinish(code: Int, msg: String, data: String) {
            list += Triple(code, msg, data)
        }
    }
}
