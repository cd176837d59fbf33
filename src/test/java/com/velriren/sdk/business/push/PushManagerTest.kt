package com.velriren.sdk.business.push

import android.app.Activity
import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.sdk.R
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventQueue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushManagerTest {
    private val push get() = SdkCore.pushManager.value
    private val recorder get() = SdkCore.loginRecorder

    /** The "x" JSON of the first request to path whose event (top level or in x) is event. */
    private fun awaitEvent(path: String, event: String, timeoutMs: Long = 5000): JsonObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            BackendState.received(path).map { Json.parseToJsonElement(it.params["x"]!!).jsonObject }
                .firstOrNull { it["event"]?.jsonPrimitive?.content == event }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("$event not received on $path")
            Thread.sleep(20)
        }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    @Before
    fun setUp() {
        ActivityHolder.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        Backend.start()
        BackendState.reset()
        recorder.reset()
    }

    @After
    fun tearDown() {
        recorder.reset()
        Backend.stop()
    }

    @Test
    fun trackedEventReachesFlowappEventWithTheFieldsPushManagerBuilds() {
        push.trackEvent("level_up", linkedMapOf("lv" to 3, "vip" to null), true)

        val x = awaitEvent("/flowapp/event", "level_up")
        val data = x["data"]!!.jsonObject
        assertEquals(ActivityHolder.appContext.getString(R.string.app_id), x.text("appid"))
        assertEquals(SdkCore.deviceInfo.deviceId, x["di"]!!.jsonObject.text("did"))
        assertEquals("3", data.text("lv"))
        assertFalse("vip" in data)
        assertTrue(data.text("id")!!.startsWith("${SdkCore.idPrefix}_"))
        assertTrue(listOf("_m_c", "_m_h1", "_m_r1").all { it in data })
        assertFalse("uid" in x || "_rid" in data)
    }

    @Test
    fun afCustomerEventReachesAppsFlyer() {
        AppsFlyerLib.getInstance().clearRecorded()
        // A queue of its own, so the manager's handler isn't left on the SDK's queue.
        EventQueue().apply { start(push) }
            .send(EventType.CustomerEvent.ordinal, Pair("af_purchase", mapOf<String, Any?>("af_revenue" to 1.99)))

        val logged = AppsFlyerLib.getInstance().loggedEvents
        assertEquals(listOf("af_purchase"), logged.map { it.name })
        assertEquals(1.99, logged[0].values["af_revenue"])
    }

    @Test
    fun roleGoesWithEventsWhileLoggedInOnly() {
        recorder.userId.value = "u7"
        recorder.roleId.value = "r1"; recorder.roleName.value = "Knight"; recorder.serverId.value = "s2"; recorder.roleLevel.value = "9"
        push.postAppLog("/flowsdk/event", mapOf("event" to "role", "data" to mapOf("rid" to "r1", "rnm" to "Knight")))
        push.trackEvent("after_role", emptyMap())

        val role = awaitEvent("/flowsdk/event", "role")
        assertEquals("Knight", role["data"]!!.jsonObject.text("rnm"))
        assertEquals(listOf("u7", "r1", "s2"), listOf(role.text("uid"), role.text("_rid"), role.text("_rsid")))
        val after = awaitEvent("/flowapp/event", "after_role")
        assertEquals("u7", after.text("uid"))
        assertEquals(listOf("r1", "Knight", "s2", "9"), listOf("_rid", "_rnm", "_rsid", "_rlv").map { after["data"]!!.jsonObject.text(it) })

        recorder.reset()
        push.trackEvent("logged_out", emptyMap())
        val out = awaitEvent("/flowapp/event", "logged_out")
        assertFalse("uid" in out || "_rid" in out["data"]!!.jsonObject)
    }

    @Test
    fun eventStoredWhileTheServerIsDownIsSentLater() {
        val live = Backend.url
        System.setProperty(SdkCore.BACKEND_PROPERTY, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        push.trackEvent("while_down", emptyMap())
        Thread.sleep(500)
        assertTrue(BackendState.received("/flowapp/event").isEmpty())

        System.setProperty(SdkCore.BACKEND_PROPERTY, live)
        awaitEvent("/flowapp/event", "while_down", 20_000)
    }
}
