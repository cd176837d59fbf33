/*
 * Exercises the A/B test config, leaderboard and social share entry points against the started
 * program, Firebase Remote Config and the in-process backend. setUp runs init first, because init
 * also fetches the remote config, and then resets remote so each test supplies its own server
 * values. tearDown resets it again before finishing. Answers come back as (code, message, data)
 * triples through Jobs.answer and are compared whole.
 */
package com.velriren.sdk

import android.content.Intent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.unity3d.player.UnityPlayer
import com.velriren.backend.BackendState
import com.velriren.backend.SocialRoutes
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.overseassdk.bridge.unity.UnityBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The social jobs (A/B test config, leaderboard, social share) with the program started. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    /**
     * The Remote Config instance the SDK reads. Tests set its server values and reachability.
     */
    private val remote = FirebaseRemoteConfig.getInstance()
    /**
     * Getters, so the text is read from the app started for the current test.
     */
    private val success get() = Jobs.text(ResultCode.Success)
    private val failed get() = Jobs.text(ResultCode.Fail)

    @Before
    fun setUp() {
        StartedSdk.start()
        StartedSdk.useConfig()
        // Init fetches the remote config too: done before the values are set.
        Jobs.answer { Velriren_UnityPlugin.init("{\"appv\":\"1.0.3\"}", it) }
        remote.reset()
    }

    @After
    fun tearDown() {
        remote.reset()
        StartedSdk.finish()
    }

    /**
     * time is the throttle window in seconds. isOnline 1 fetches, and 0 answers with the active
     * config.
     */
    private fun abtest(time: Int, isOnline: Int) = Jobs.answer { Velriren_UnityPlugin.abtestConfig(time, isOnline, it) }

    @Test
    fun abtestConfigAnswersTheFetchedConfigOnlineAndTheActiveOneOffline() {
        remote.setServerValues(mapOf("ab_group" to "b", "coins" to "5"))
        // Offline, with nothing fetched since setUp, the active config is empty, so the answer is
        // "{}".
        assertEquals(Triple(1, success, "{}"), abtest(10, 0))
        UnityBridge.getInstance().init("GameObject", "1.0.3", "{}")
        await("init") { UnityPlayer.getSentMessages().isNotEmpty() }
        UnityPlayer.clearSentMessages()
        UnityBridge.getInstance().abtestConfig()
        // UnityBridge's call fetches and answers Unity with event 13, carrying the fetched values
        // as content.
        await("event 13") { UnityPlayer.getSentMessages().isNotEmpty() }
        assertEquals("""{"event":13,"data":{"ret":1,"msg":"$success","content":{"ab_group":"b","coins":"5"}}}""",
            UnityPlayer.getSentMessages().single().msg)
        // After that fetch, the offline answer gives the now active values.
        assertEquals(Triple(1, success, """{"ab_group":"b","coins":"5"}"""), abtest(10, 0))
    }

    @Test
    fun abtestConfigThrottledIsFetchedAgainFailedAnswersFailAndStopEndsTheWait() {
        remote.setServerValues(mapOf("ab_group" to "b"))
        assertEquals(1, abtest(1, 1).first)
        // Within 1 s of that fetch: fetched again when the throttle ends.
        remote.setServerValues(mapOf("ab_group" to "c"))
        // Still inside the 1 s window of the previous fetch, the new value "c" arrives only after
        // the throttle ends.
        assertEquals(Triple(1, success, """{"ab_group":"c"}"""), abtest(1, 1))
        remote.setServerReachable(false)
        // With the server unreachable the fetch fails, answering Fail with empty data.
        assertEquals(Triple(0, failed, ""), abtest(1, 1))
        remote.setServerReachable(true)
        // Within 10 s: waiting for the throttle's end, abtestConfigStop answers it as failed.
        val waiting = Answers()
        Velriren_UnityPlugin.abtestConfig(10, 1, waiting)
        // idle lets the call reach its wait before the stop, which ends it with exactly one Fail
        // answer.
        StartedSdk.idle()
        Velriren_UnityPlugin.abtestConfigStop()
        await("stopped") { waiting.list.isNotEmpty() }
        assertEquals(listOf(Triple(0, failed, "")), waiting.list)
        // The failed and stopped fetches leave active the values from the last successful fetch.
        assertEquals(Triple(1, success, """{"ab_group":"c"}"""), abtest(10, 0))
    }

    @Test
    fun leaderboardRanksSeveralUsersAndTheLocalQueryGivesTheKeptRanking() {
        // Logs in first, then resets SocialRoutes so the boards start empty.
        Jobs.loggedIn()
        SocialRoutes.reset()
        // Null and blank-name options are refused before any request, and the message names the
        // cause.
        assertEquals(Triple(0, "lbUserUpdate options empty", ""), Jobs.answer { Velriren_UnityPlugin.lbUserUpdate(null, it) })
        assertEquals(Triple(0, "lbUserUpdate option invalid - {\"name\":\" \"}", ""),
            Jobs.answer { Velriren_UnityPlugin.lbUserUpdate("{\"name\":\" \"}", it) })
        // Two other players on the server already.
        for ((name, score) in listOf("Bob" to 20L, "Cid" to 50L)) {
            // Two players are put straight into the server's weekly board, each with its name.
            val other = BackendState.newAccount("device-$name")
            SocialRoutes.names[other.uid] = name
            SocialRoutes.boards.getOrPut("weekly") { java.util.concurrent.ConcurrentHashMap() }[other.uid] =
                SocialRoutes.Best(other.uid, score, System.nanoTime())
        }
        // Selects the board that later queries read.
        Velriren_UnityPlugin.lbQueryInit("{\"id\":\"weekly\",\"type\":\"global\"}")
        // Query type 1 answers from the kept ranking. Nothing is kept yet, so it fails with "[]".
        assertEquals(Triple(0, failed, "[]"), Jobs.answer { Velriren_UnityPlugin.lbGlobalQuery(1, it) })
        assertEquals(Triple(1, success, ""), Jobs.answer { Velriren_UnityPlugin.lbUserUpdate("{\"name\":\"Ann\"}", it) })
        Velriren_UnityPlugin.lbScore(30)
        Velriren_UnityPlugin.lbScore(10)
        // Both scores are sent. The ranking below shows 30, the best one, kept for Ann.
        await("scores") { BackendState.received("/sdk/api/lbScore").size == 2 }

        val ranking = """[{"rank":1,"name":"Cid","score":50},{"rank":2,"name":"Ann","score":30},{"rank":3,"name":"Bob","score":20}]"""
        assertEquals(Triple(1, success, ranking), Jobs.answer { Velriren_UnityPlugin.lbGlobalQuery(0, it) })
        // Query 1 reuses the ranking kept by query 0, so only one /sdk/api/lbQuery request reaches
        // the server.
        assertEquals(Triple(1, success, ranking), Jobs.answer { Velriren_UnityPlugin.lbGlobalQuery(1, it) })
        assertEquals(1, BackendState.received("/sdk/api/lbQuery").size)
        SocialRoutes.reset()
    }

    @Test
    fun socialShareOpensTheShareChooserAndInvalidOptionsAreRefused() {
        assertEquals(Triple(1, success, ""),
            Jobs.answer { Velriren_UnityPlugin.socialShare("""{"text":"Try it","url":"https://example.com/g"}""", it) })
        val chooser = generateSequence { shadowOf(StartedSdk.activity).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        // The SEND intent joins text and url with a newline.
        assertEquals("Try it\nhttps://example.com/g", send.getStringExtra(Intent.EXTRA_TEXT))
        for (invalid in listOf(null, "{}", "not json")) {
            // A null, empty or unparseable option is refused with the same message.
            assertEquals(Triple(0, "options invalid", ""), Jobs.answer { Velriren_UnityPlugin.socialShare(invalid, it) })
        }
    }
}
