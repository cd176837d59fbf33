package com.velriren.sdk.business.social

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.backend.SocialRoutes
import com.velriren.sdk.Velriren_DataLbQuery
import com.velriren.sdk.Velriren_LbQueryInitOptions
import com.velriren.sdk.Velriren_LbUserUpdateOptions
import com.velriren.sdk.Velriren_SocialShareOptions
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.init.NativeInitializer
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocialEventHandlerTest {
    private val answers = mutableListOf<Triple<Int, String, Any?>>()
    private lateinit var activity: Activity

    private fun text(code: ResultCode) = activity.getString(code.textId)

    /** Runs the queue's thread until cond holds (network answers and scheduled work arrive later). */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out; answers=$answers")
    }

    private fun call(type: EventType, data: Any?) =
        EventBus.post<Any?>(type.ordinal, data) { code, msg, reply -> answers += Triple(code, msg, reply) }

    private fun answer(n: Int): Triple<Int, String, Any?> {
        await { answers.size >= n }
        return answers[n - 1]
    }

    private fun best(uid: String) = SocialRoutes.boards["weekly"]?.get(uid)?.score

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
        Backend.start()
        BackendState.reset()
        SocialRoutes.reset()
        FirebaseRemoteConfig.getInstance().reset()
        // As InitEventHandler does on OnCreate: reply texts are the ResultCode's string.
        ErrorReporter.resultNameResolver.value = { rc -> text(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
        // The SDK's start attaches SdkConfig's SocialEventHandler, once: EventBus is one queue for the whole run.
        NativeInitializer.startInit()
    }

    @After
    fun tearDown() = Backend.stop()

    @Test
    fun abtestConfigOfflineOnlineThrottledAndStopped() {
        val remote = FirebaseRemoteConfig.getInstance()
        remote.setServerValues(mapOf("ab_group" to "b"))
        call(EventType.AbtestConfig, Pair(false, 10))
        assertEquals(Triple(1, text(ResultCode.Success), emptyMap<String, String>()), answer(1))
        call(EventType.AbtestConfig, Pair(true, 10))
        assertEquals(Triple(1, text(ResultCode.Success), mapOf("ab_group" to "b")), answer(2))
        // Within the interval of 1 s after that fetch: fetched again once the throttle ends.
        remote.setServerValues(mapOf("ab_group" to "c"))
        call(EventType.AbtestConfig, Pair(true, 1))
        assertEquals(Triple(1, text(ResultCode.Success), mapOf("ab_group" to "c")), answer(3))
        // Within the 10 s interval: waits, and abtestConfigStop ends the wait as failed.
        call(EventType.AbtestConfig, Pair(true, 10))
        EventBus.post(EventType.AbtestConfigStop.ordinal, null, true)
        assertEquals(Triple(0, text(ResultCode.Fail), null), answer(4))
        call(EventType.AbtestConfig, Pair(false, 10))
        assertEquals(mapOf("ab_group" to "c"), answer(5).third)
    }

    @Test
    fun leaderboardRanksUsersAndKeepsTheRankingForLocalQueries() {
        val ann = BackendState.newAccount("d1")
        val bob = BackendState.newAccount("d2")
        val global = Velriren_LbQueryInitOptions.Type.global
        EventBus.post(EventType.Login.ordinal)
        EventBus.post(EventType.LeaderboardQueryInit.ordinal, Velriren_LbQueryInitOptions("weekly", global))
        SdkCore.session.token.value = ann.session
        call(EventType.LeaderboardUserUpdate, Velriren_LbUserUpdateOptions("Ann"))
        assertEquals(Triple(1, text(ResultCode.Success), null), answer(1))
        EventBus.post(EventType.LeaderboardScore.ordinal, 30)
        EventBus.post(EventType.LeaderboardScore.ordinal, 10)
        await { BackendState.received("/sdk/api/lbScore").size == 2 && best(ann.uid) == 30L }
        SdkCore.session.token.value = bob.session
        call(EventType.LeaderboardUserUpdate, Velriren_LbUserUpdateOptions("Bob"))
        answer(2)
        EventBus.post(EventType.LeaderboardScore.ordinal, 20)
        await { best(bob.uid) == 20L }
        call(EventType.LeaderboardQuery, Pair(global, false))
        val ranking = listOf(Velriren_DataLbQuery(1, "Ann", 30), Velriren_DataLbQuery(2, "Bob", 20))
        assertEquals(Triple(1, text(ResultCode.Success), ranking), answer(3))
        // Local only: the ranking kept from that query, the server not asked.
        call(EventType.LeaderboardQuery, Pair(global, true))
        assertEquals(Triple(1, text(ResultCode.Success), ranking), answer(4))
        assertEquals(1, BackendState.received("/sdk/api/lbQuery").size)
    }

    @Test
    fun socialShareOpensTheShareChooserWithTextAndUrl() {
        call(EventType.SocialShare, Velriren_SocialShareOptions("Try it", "https://example.com/g"))
        assertEquals(Triple(1, text(ResultCode.Success), null), answer(1))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Try it\nhttps://example.com/g", send.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(Velriren_SocialShareOptions.parse("{}"))
    }
}
