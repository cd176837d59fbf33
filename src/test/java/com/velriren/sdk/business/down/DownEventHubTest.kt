package com.velriren.sdk.business.down

import android.app.Activity
import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.backend.PushRoutes
import com.velriren.sdk.business.push.FirebaseEventTracker
import com.velriren.sdk.common.ActivityHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownEventHubTest {
    private lateinit var analytics: FirebaseAnalytics

    private fun waitUntil(what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!test()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            Thread.sleep(20)
        }
    }

    private fun downEvents() = BackendState.received("/flowapp/event")
        .map { Json.parseToJsonElement(it.params["x"]!!).jsonObject }
        .filter { it["event"]?.jsonPrimitive?.content == "down" }
        .map { it["data"]!!.jsonObject.let { d -> d["e"]!!.jsonPrimitive.content to d["d"]!!.jsonPrimitive.content } }

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
        FirebaseEventTracker.getInstance().initAnalytics()
        analytics = FirebaseAnalytics.getInstance(activity).apply { clearRecorded() }
        Backend.start()
        BackendState.reset()
        PushRoutes.reset()
    }

    @After
    fun tearDown() = Backend.stop()

    @Test
    fun serverDataIsReportedAndAppliedOnceThenNotAskedAgain() {
        PushRoutes.downData["seg"] = "2" to "groupB"
        DownEventHub.scheduleFlushAll()

        waitUntil("seg applied") { analytics.recordedUserProperties["seg"] == "groupB" }
        waitUntil("down tracked") { downEvents().isNotEmpty() }
        assertEquals(listOf("seg" to "groupB"), downEvents())
        assertEquals("""{"seg":""}""", BackendState.received("/sdk/api1/down").single().params["events"])

        BackendState.reset()
        DownEventHub.scheduleFlushAll()
        waitUntil("asked again") { BackendState.received("/sdk/api1/down").isNotEmpty() }
        assertEquals("""{"seg":"2"}""", BackendState.received("/sdk/api1/down").single().params["events"])
        Thread.sleep(300)
        assertTrue(downEvents().isEmpty())
    }
}
