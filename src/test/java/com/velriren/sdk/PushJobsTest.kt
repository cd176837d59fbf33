/*
 * Drives the SDK's push-side jobs end to end against the in-process backend. Each test calls a
 * Unity entry point or UnityBridge, then polls BackendState until the expected event reaches a
 * route, and asserts on its JSON. Jobs holds the shared steps: answer turns a callback into an
 * Answers and waits for its result, loggedIn and loggedOut bring init and login to a known state,
 * and sent/awaitSent read the "x" parameter of what a path received. Every test depends on setUp
 * starting the program with a config, and on tearDown finishing it.
 */
package com.velriren.sdk

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.unity3d.player.UnityPlayer
import com.velriren.backend.BackendState
import com.velriren.backend.PushRoutes
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.down.DownEventHub
import com.velriren.sdk.overseassdk.bridge.unity.UnityBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

/** Init, login and what the backend received, for the push and social job tests. */
internal object Jobs {
    /**
     * Resolves a result code to the localized text that answers carry, so tests compare messages
     * without hard-coding strings.
     */
    fun text(code: ResultCode): String = StartedSdk.app.getString(code.textId)

    /** Calls a Unity entry with a callback and waits for its one answer. */
    fun answer(call: (Velriren_UnityCallback) -> Unit): Triple<Int, String, String> {
        // await polls until the callback has delivered at least once. single() then also fails the
        // test if more than one answer had arrived by the time it is read.
        val answers = Answers()
        call(answers)
        await("answer") { answers.list.isNotEmpty() }
        return answers.list.single()
    }

    /**
     * With no user id the lookup key is the empty string, so loggedIn treats a null account as not
     * logged in on this server.
     */
    private fun account() = BackendState.accounts[SdkCore.loginRecorder.userId.value.orEmpty()]

    /**
     * Init done and a user of this server logged in (a guest of this device; StartedSdk's start clears
     * the server's accounts), with the session that /sdk/user/info gives after the login.
     */
    fun loggedIn() {
        // Logs in only when the current user has no account here, so repeated calls within one
        // test reuse the login. loggedOut first runs init and clears any old login. A first value
        // of 1 means the login answered success.
        if (account() == null) {
            loggedOut()
            assertEquals(1, answer { Velriren_UnityPlugin.login(it, null) }.first)
        }
        // Runs even when the user was already logged in, so the caller never goes on while the
        // SDK's token still differs from the server's.
        await("session") { account()?.session == SdkCore.session.token.value }
    }

    fun loggedOut() {
        // Init always runs first, and its answer is not checked.
        answer { Velriren_UnityPlugin.init("{\"appv\":\"1.0.3\"}", it) }
        // Logout gets a throwaway Answers. The wait below, not that callback, is what confirms the
        // logout.
        if (SdkCore.loginRecorder.isLoggedIn()) Velriren_UnityPlugin.logout(0, Answers())
        await("logout") { !SdkCore.loginRecorder.isLoggedIn() }
    }

    /** The JSON ("x") of each event or log received on path. */
    fun sent(path: String): List<JSONObject> = BackendState.received(path).mapNotNull { it.params["x"] }.map(::JSONObject)

    /**
     * optString gives an empty string for a missing event field, so such entries never match a
     * non-empty event name.
     */
    fun sent(path: String, event: String): List<JSONObject> = sent(path).filter { it.optString("event") == event }

    /**
     * Waits for at least count matching entries and returns the count-th one, counting from 1. For
     * example, count 2 returns index 1, the second one received. count must be at least 1.
     */
    fun awaitSent(path: String, event: String, count: Int = 1): JSONObject {
        await("$event on $path") { sent(path, event).size >= count }
        return sent(path, event)[count - 1]
    }
}

/** The push jobs (events, role, heartbeat, down events, review, store guide) with the program started. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    /**
     * Route that most events are read from. Role logs go to /flowsdk/event instead.
     */
    private val app = "/flowapp/event"

    @Before
    fun setUp() {
        StartedSdk.start()
        // With no pairs, useConfig applies the default config. Tests override it with pairs such
        // as review_popup.
        StartedSdk.useConfig()
    }

    @After
    fun tearDown() = StartedSdk.finish()

    @Test
    fun pushEventReachesFlowappEventAndAnAfEventAlsoAppsFlyer() {
        // Clears AppsFlyer's recorded events so the final assertion sees only this test's calls.
        AppsFlyerLib.getInstance().clearRecorded()
        // vip is null in the input. The asserts below show that a null value is left out of data,
        // and that the number 3 arrives as the string "3".
        Velriren_UnityPlugin.pushEvent("level_up", """{"lv":3,"vip":null}""")
        // The same push through UnityBridge. Its af_ prefix sends it to AppsFlyer as well as to
        // the route.
        UnityBridge.getInstance().pushEvent("af_purchase", """{"af_revenue":1.5}""", false)

        val level = Jobs.awaitSent(app, "level_up")
        assertEquals(SdkCore.deviceInfo.deviceId, level.getJSONObject("di").getString("did"))
        assertEquals(SdkCore.config.appId, level.getString("appid"))
        val data = level.getJSONObject("data")
        assertEquals("3", data.getString("lv"))
        assertFalse(data.has("vip"))
        // Each event gets an id prefixed with SdkCore.idPrefix and an underscore, plus the _m_c,
        // _m_h1 and _m_r1 fields.
        assertTrue(data.getString("id").startsWith("${SdkCore.idPrefix}_"))
        assertTrue(listOf("_m_c", "_m_h1", "_m_r1").all(data::has))
        assertEquals("1.5", Jobs.awaitSent(app, "af_purchase").getJSONObject("data").getString("af_revenue"))
        // Only af_purchase reaches AppsFlyer. level_up has no af_ prefix.
        assertEquals("[af_purchase {af_revenue=1.5}]", AppsFlyerLib.getInstance().loggedEvents.toString())
    }

    @Test
    fun pushEventWithoutTypeOrWithDataNotAJsonObjectIsDropped() {
        // Five invalid calls: a null type, null data, a JSON array, unparseable text and an empty
        // type. None may reach the route.
        Velriren_UnityPlugin.pushEvent(null, "{}")
        Velriren_UnityPlugin.pushEvent("e1", null)
        Velriren_UnityPlugin.pushEvent("e2", "[1]")
        UnityBridge.getInstance().pushEvent("e3", "not json", false)
        UnityBridge.getInstance().pushEvent("", "{}", false)
        Velriren_UnityPlugin.pushEvent("marker", "{}")
        Jobs.awaitSent(app, "marker")
        // marker was pushed last. After it arrives, 300 ms more gives any wrongly sent earlier
        // event time to show up.
        Thread.sleep(300)
        // The filter keeps only names that these calls could produce, including "null" from a null
        // type, so start events are ignored.
        assertEquals(listOf("marker"), Jobs.sent(app).map { it.getString("event") }.filter { it == "marker" || it.startsWith("e") || it == "null" })
    }

    @Test
    fun eventsKeptWhileTheServerIsDownAreSentLater() {
        val live = System.getProperty(SdkCore.BACKEND_PROPERTY)
        // ServerSocket(0) binds a free port and closes it at once, so nothing listens there and
        // the send fails. live is restored in finally so that the retry and later tests reach the
        // server.
        System.setProperty(SdkCore.BACKEND_PROPERTY, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        try {
            Velriren_UnityPlugin.pushEvent("while_down", """{"k":"v"}""")
            Thread.sleep(500)
            // Half a second with nothing on the live server confirms that the event went to the
            // dead address.
            assertTrue(Jobs.sent(app, "while_down").isEmpty())
        } finally {
            System.setProperty(SdkCore.BACKEND_PROPERTY, live)
        }
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s while the kept event is resent to the restored address. single()
        // then checks that retries did not deliver it twice.
        while (Jobs.sent(app, "while_down").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals("v", Jobs.sent(app, "while_down").single().getJSONObject("data").getString("k"))
    }

    @Test
    fun roleLogReachesFlowsdkEventAndIsKeptForLaterEventsWhileLoggedIn() {
        Jobs.loggedOut()
        Velriren_UnityPlugin.pushRoleInfo("r0", "Page", "s1", "1")
        Velriren_UnityPlugin.pushEvent("logged_out", "{}")
        // Logged out: the role log has no uid, and later events carry no _rid, so a role pushed
        // without a user is not kept.
        assertFalse(Jobs.awaitSent("/flowsdk/event", "role").has("uid"))
        assertFalse(Jobs.awaitSent(app, "logged_out").getJSONObject("data").has("_rid"))

        Jobs.loggedIn()
        Velriren_UnityPlugin.pushRoleInfo("r1", "Knight", "s2", "9")
        Velriren_UnityPlugin.pushEvent("after_role", "{}")
        val uid = SdkCore.loginRecorder.userId.value
        // count 2, because the first role log is the logged-out one above.
        val role = Jobs.awaitSent("/flowsdk/event", "role", 2)
        assertEquals(uid, role.getString("uid"))
        // The four pushRoleInfo arguments become rid, rnm, sid and rlv in the role log's data.
        assertEquals(listOf("r1", "Knight", "s2", "9"), listOf("rid", "rnm", "sid", "rlv").map(role.getJSONObject("data")::getString))
        val after = Jobs.awaitSent(app, "after_role")
        assertEquals(uid, after.getString("uid"))
        // Later events repeat them with a leading underscore, and sid becomes _rsid.
        assertEquals(listOf("r1", "Knight", "s2", "9"), listOf("_rid", "_rnm", "_rsid", "_rlv").map(after.getJSONObject("data")::getString))
    }

    @Test
    fun backgroundSendsStopAndTheHeartbeatResumesWithTheTimeLeft() {
        ShadowLog.clear()
        // Counts taken first, so the awaits below wait for one new stop and one new start rather
        // than for earlier ones.
        val stops = Jobs.sent(app, "stop").size
        val starts = Jobs.sent(app, "start").size
        // pause then stop sends the activity to the background, which sends stop. restart then
        // resume brings it back and sends start.
        StartedSdk.controller.pause().stop()
        Jobs.awaitSent(app, "stop", stops + 1)
        StartedSdk.controller.restart().resume()
        Jobs.awaitSent(app, "start", starts + 1)
        val delays = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("startPushHeartBeat - initialDelay=") }
        assertEquals(1, delays.size)
        // Exactly one heartbeat restart is logged. Its initialDelay, parsed from the text after
        // '=', must be in 1..59: the time left, neither zero nor a full wait.
        assertTrue(delays[0], delays[0].substringAfter('=').toLong() in 1..59)
    }

    @Test
    fun downDataOfTheServerIsReportedAppliedAndThenAskedWithItsVersion() {
        Jobs.loggedOut() // the down event carries no role
        // The start asks too (InitEventHandler's OnCreate): let the SDK's own first ask pass first.
        Thread.sleep(500)
        BackendState.reset()
        PushRoutes.reset()
        // The resets drop the SDK's own first ask, so the received lists count only this test. The
        // server then offers key seg at version "2" with the value "groupB,x".
        PushRoutes.downData["seg"] = "2" to "groupB,x"
        val analytics = FirebaseAnalytics.getInstance(StartedSdk.activity)
        DownEventHub.scheduleFlushAll()
        // The flush asks /sdk/api1/down, and the value is applied as a Firebase Analytics user
        // property.
        await("seg applied") { analytics.recordedUserProperties["seg"] == "groupB,x" }
        // The down event's data, with its generated id and _m_c removed, names the key and the
        // value applied.
        assertEquals("""{"e":"seg","d":"groupB,x"}""", Jobs.awaitSent(app, "down").getJSONObject("data").run { remove("id"); remove("_m_c"); toString() })
        // The first ask sends seg with an empty version.
        assertEquals("""{"seg":""}""", BackendState.received("/sdk/api1/down").single().params["events"])

        DownEventHub.scheduleFlushAll()
        await("asked again") { BackendState.received("/sdk/api1/down").size == 2 }
        // The second ask carries the applied version "2".
        assertEquals("""{"seg":"2"}""", BackendState.received("/sdk/api1/down")[1].params["events"])
        Thread.sleep(300)
        // After a pause there is still one down event: the second ask, carrying the current
        // version, is not reported again.
        assertEquals(1, Jobs.sent(app, "down").size)
        // Clears downData so it does not carry over into later tests.
        PushRoutes.reset()
    }

    @Test
    fun requestReviewAnswersUnityBridgeAndEndsThoughThePlayReviewFails() {
        UnityBridge.getInstance().init("GameObject", "1.0.3", "{}")
        await("init") { UnityPlayer.getSentMessages().isNotEmpty() }
        // UnityBridge.init sends its own message. Waiting for it and then clearing leaves only the
        // review answer.
        UnityPlayer.clearSentMessages()
        ShadowLog.clear()
        UnityBridge.getInstance().requestReview()
        Velriren_UnityPlugin.requestReview()

        // Checked at once: only the UnityBridge call answers Unity, with event 12 and ret 1.
        // Velriren_UnityPlugin's call takes no callback.
        assertEquals("""{"event":12,"data":{"ret":1,"msg":"success"}}""", UnityPlayer.getSentMessages().single().msg)
        // Both calls log a requestReview event, hence count 2.
        Jobs.awaitSent(app, "requestReview", 2)
        // Without Play services the review flow fails; the code reports it and ends both calls.
        await("review calls ended") { ShadowLog.getLogs().count { it.msg == "requestReview callback" } == 2 }
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("ReviewException") })
    }

    @Test
    fun storeGuideFailsWhileReviewPopupIsOffAndShowsTheGuidesWhenOn() {
        Jobs.loggedIn()
        // With review_popup off in the default config, the call fails with Fail and empty data.
        assertEquals(Triple(0, Jobs.text(ResultCode.Fail), ""), Jobs.answer { Velriren_UnityPlugin.requestStoreGuide(it) })

        StartedSdk.useConfig("review_popup" to "1")
        // The first guide, closed: the call fails.
        val closed = guide(" Rate us 5 stars \n")
        // The server's text is shown without its surrounding spaces and newline.
        assertEquals("Rate us 5 stars", closed.second.view(R.id.tv_store_guide1_text).text.toString())
        closed.second.view(R.id.btn_store_guide1_close).performClick()
        await("closed") { closed.first.list.isNotEmpty() }
        assertEquals(Triple(0, Jobs.text(ResultCode.Fail), ""), closed.first.list.single())
        Jobs.awaitSent(app, "popup_cancel")

        // Copied: the store page opens; back after 5 s or more the second guide shows, and closing it answers Success.
        val copied = guide("Rate us")
        copied.second.view(R.id.btn_store_guide1_copy).performClick()
        // The sequence drains every pending start. The last one is the store page opened by the
        // copy.
        val started = generateSequence { shadowOf(StartedSdk.activity).nextStartedActivity }.toList()
        assertEquals("com.android.vending", started.last().`package`)
        val clipboard = StartedSdk.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy also puts the guide's text on the clipboard.
        assertEquals("Rate us", clipboard.primaryClip!!.getItemAt(0).text.toString())
        Jobs.awaitSent(app, "popup_click")
        StartedSdk.controller.pause().stop()
        // Staying stopped for 5 s before resuming counts as a real visit to the store, so
        // popup_return reports reward 1.
        Thread.sleep(5000)
        StartedSdk.controller.restart().resume()
        assertEquals("1", Jobs.awaitSent(app, "popup_return").getJSONObject("data").getString("reward"))
        // The second guide is the latest dialog, and closing it ends the call with Success.
        ShadowDialog.getLatestDialog().view(R.id.btn_store_guide2_close).performClick()
        await("second guide closed") { copied.first.list.isNotEmpty() }
        assertEquals(Triple(1, Jobs.text(ResultCode.Success), ""), copied.first.list.single())
        // That success is also recorded on the server through /sdk/api/recordPopup.
        await("recorded") { BackendState.received("/sdk/api/recordPopup").isNotEmpty() }

        // Copied and back within 5 s: no review, the call fails.
        val quick = guide("Rate us")
        quick.second.view(R.id.btn_store_guide1_copy).performClick()
        StartedSdk.controller.pause().stop()
        // Stop and resume with no pause: the return is too quick, so the call answers Fail and
        // popup_return has reward 0.
        StartedSdk.controller.restart().resume()
        await("quick return") { quick.first.list.isNotEmpty() }
        assertEquals(Triple(0, Jobs.text(ResultCode.Fail), ""), quick.first.list.single())
        assertEquals("0", Jobs.awaitSent(app, "popup_return").getJSONObject("data").getString("reward"))
    }

    /**
     * !! fails the test if the dialog has no such view.
     */
    private fun android.app.Dialog.view(id: Int): TextView = findViewById(id)!!

    /** requestStoreGuide with the server giving text once (it gives a device each popup once): the guide shown. */
    private fun guide(text: String): Pair<Answers, android.app.Dialog> {
        // The reset clears the backend, including its record of popups already given, so the guide
        // is offered again. review_popup is then set again after the reset.
        BackendState.reset()
        StartedSdk.useConfig("review_popup" to "1")
        BackendState.popupTexts["review"] = text
        val answers = Answers()
        // The previous latest dialog is kept so that the wait ends only on a new dialog that is
        // showing, not on an earlier guide.
        val before = ShadowDialog.getLatestDialog()
        Velriren_UnityPlugin.requestStoreGuide(answers)
        await("guide") { ShadowDialog.getLatestDialog().let { it != null && it != before && it.isShowing } }
        return answers to ShadowDialog.getLatestDialog()
    }
}
