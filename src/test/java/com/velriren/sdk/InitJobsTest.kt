/*
 * Checks the SDK's init answers through Velriren_UnityPlugin and UnityBridge, the activation
 * callback hook, the notification-permission round trip and init with the backend stopped. Each
 * init answer carries a JSON body that assertDataInit compares with the device info, the app
 * config and the configured login types. The app version comes from the caller's options and is
 * empty when they do not parse. Each test starts the SDK in setUp and finishes it in tearDown.
 */
package com.velriren.sdk

import android.Manifest
import android.content.pm.PackageManager
import com.unity3d.player.UnityPlayer
import com.velriren.backend.Backend
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.init.SdkInitializer
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.overseassdk.bridge.unity.UnityBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The init jobs through Velriren_UnityPlugin / UnityBridge with the program started. */
@RunWith(RobolectricTestRunner::class)
class InitJobsTest {
    /**
     * A getter, so the app's string resource is read only after start has run.
     */
    private val success get() = StartedSdk.app.getString(ResultCode.Success.textId)

    @Before
    fun setUp() {
        StartedSdk.start()
    }

    @After
    fun tearDown() = StartedSdk.finish()

    /** The fields Unity reads from Velriren_DataInit, for appv. */
    private fun assertDataInit(appv: String, json: JSONObject) {
        assertEquals("android", json.getString("os"))
        assertEquals(SdkCore.deviceInfo.deviceId, json.getString("did"))
        assertEquals(appv, json.getString("appv"))
        assertEquals(SdkCore.deviceInfo.getPkgVersion(), json.getString("pkgv"))
        assertEquals(AppConfig.sdkVersion, json.getString("sdkv"))
        // Expects exactly the login_types the calling tests pass to useConfig.
        assertEquals("guest,google", json.getString("login_types"))
        // Both debug and screen are expected false.
        assertEquals(false, json.getBoolean("debug"))
        assertEquals(false, json.getBoolean("screen"))
    }

    @Test
    fun initAnswersUnityPluginAndUnityBridgeEachTimeAndUnparseableOptionsGiveAnEmptyAppv() {
        // The config is set before init because the init answer reports login_types from it.
        StartedSdk.useConfig("login_types" to "guest,google")
        val answers = Answers()
        Velriren_UnityPlugin.init("{\"appv\":\"1.0.3\"}", answers)
        await("init") { answers.list.size == 1 }
        assertEquals(1, answers.list[0].first)
        assertEquals(success, answers.list[0].second)
        assertDataInit("1.0.3", JSONObject(answers.list[0].third))

        // The bridge answers by a UnityPlayer message to GameObject's flowHwSDKCallback, with
        // event 0 and the same fields nested under data.
        UnityBridge.getInstance().init("GameObject", "1.0.5", "{}")
        await("bridge init") { UnityPlayer.getSentMessages().isNotEmpty() }
        val sent = UnityPlayer.getSentMessages()[0]
        assertEquals("GameObject" to "flowHwSDKCallback", sent.obj to sent.method)
        val envelope = JSONObject(sent.msg)
        assertEquals(0, envelope.getInt("event"))
        val data = envelope.getJSONObject("data")
        assertEquals(1 to success, data.getInt("ret") to data.getString("msg"))
        assertDataInit("1.0.5", data)

        // Options that are not JSON still give code 1; only appv falls back to empty.
        Velriren_UnityPlugin.init("not json", answers)
        await("init without options") { answers.list.size == 2 }
        assertEquals(1, answers.list[1].first)
        assertDataInit("", JSONObject(answers.list[1].third))
    }

    /** Nothing in the program invokes the activation callback: it is kept for whoever calls it. */
    @Test
    fun activeSetCallbackIsKept() {
        val answers = Answers()
        Velriren_UnityPlugin.activeSetCallback(answers)
        // Calls the stored callback directly. Answers records it with code 1 and the two arguments
        // as message and data.
        SdkCore.activeCallback.value!!.invoke("cb-1", "{\"a\":1}")
        assertEquals(listOf(Triple(1, "cb-1", "{\"a\":1}")), answers.list)
    }

    @Test
    fun notificationPermissionResultReachesTheObserverThatAsked() {
        // Each result is paired with a log fragment that must appear after it. The log is cleared
        // first so that the previous round's text cannot satisfy the check.
        for ((result, logged) in listOf(PackageManager.PERMISSION_GRANTED to "授予成功", PackageManager.PERMISSION_DENIED to "被拒绝")) {
            ShadowLog.clear()
            SdkInitializer().requestNotificationPermission(Manifest.permission.POST_NOTIFICATIONS)
            val asked = shadowOf(StartedSdk.activity).lastRequestedPermission
            // The activity result below is sent back with this same request code.
            assertEquals(6012, asked.requestCode)
            // The system answers the game's activity, which forwards it through Velriren_SDKAndroid.
            StartedSdk.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
            StartedSdk.idle()
            val logs = ShadowLog.getLogs().joinToString { it.msg }
            assertTrue(logs, logs.contains(logged))
        }
    }

    @Test
    fun initWithTheServerStoppedAnswersFromTheStoredConfig() {
        StartedSdk.useConfig("login_types" to "guest,google")
        // The URL is kept so the property can point the SDK at the stopped server, making its
        // requests fail and forcing init onto the stored config.
        val url = Backend.url
        Backend.stop()
        System.setProperty(SdkCore.BACKEND_PROPERTY, url)
        try {
            val answers = Answers()
            Velriren_UnityPlugin.init("{\"appv\":\"2.0\"}", answers)
            await("init") { answers.list.isNotEmpty() }
            assertEquals(1, answers.list[0].first)
            assertDataInit("2.0", JSONObject(answers.list[0].third))
        } finally {
            // Restarted in finally, so later tests have a backend even if an assertion here fails.
            Backend.start()
        }
    }
}
