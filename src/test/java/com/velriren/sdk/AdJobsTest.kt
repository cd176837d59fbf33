/*
 * Drives the SDK's ad jobs end to end under Robolectric through three entry points: UnityBridge,
 * which answers by recorded UnityPlayer messages, Velriren_UnityPlugin and Velriren_SDK. Each test
 * checks which network's unit a preload or show reaches. Before each test, setUp starts the SDK,
 * configures the ad networks again and drains the ads earlier tests left loaded, then clears the
 * recorded Unity messages. Results are read back either from an Answers collector or by parsing
 * the JSON envelopes UnityPlayer recorded, and await polls until the asynchronous loads and shows
 * have reported.
 */
package com.velriren.sdk

import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import com.velriren.backend.BackendState
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.StoreLinks
import com.velriren.sdk.business.ad1.AdShowRequest
import com.velriren.sdk.business.ad1.AdSettings
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.overseassdk.bridge.unity.UnityBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The ad jobs through Velriren_UnityPlugin / UnityBridge / Velriren_SDK with the program started and the
 * manifest's ad units: reward and interstitial on Bigo, MAX and AdMob, app open on MAX, banners on MAX and Bigo.
 */
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    /**
     * The bridge's init in each test names "GameObject", and later bridge answers are filtered
     * from the messages it sends.
     */
    private val bridge = UnityBridge.getInstance()

    /**
     * Resolves a ResultCode to its string resource, so assertions compare against the same text
     * the SDK puts in msg.
     */
    private fun text(code: ResultCode) = StartedSdk.app.getString(code.textId)

    /** What UnityBridge sent to Unity for event: (ret, msg, adtype or ""). */
    private fun bridgeSent(event: Int) = UnityPlayer.getSentMessages().filter { it.method == UnityBridge.CALLBACK_METHOD }
        .map { JSONObject(it.msg) }.filter { it.getInt("event") == event }.map { it.getJSONObject("data") }
        .map { Triple(it.getInt("ret"), it.getString("msg"), it.optString("adtype")) }

    /**
     * Raw OnAdCallback messages as comma-separated strings, such as "1,1,coins" after a native
     * show.
     */
    private fun onAdCallbacks() = UnityPlayer.getSentMessages().filter { it.method == "OnAdCallback" }.map { it.msg }

    /**
     * The order matters: the SDK must be started before the networks are configured and the
     * leftovers drained.
     */
    @Before
    fun setUp() {
        StartedSdk.start()
        // As the SDK's start does once per process; another test may have configured other units
        StoreLinks.initAdNetworks()
        showAwayLoadedAds()
        // Cleared after the drain, so nothing those leftover shows sent to Unity is counted by the
        // test.
        UnityPlayer.clearSentMessages()
    }

    /**
     * Pairs with StartedSdk.start in setUp.
     */
    @After
    fun tearDown() = StartedSdk.finish()

    /**
     * The bridge preload answers on EVENT_UNION with adtype "6". Four shows then follow across the
     * three entry points, each taking the next loaded ad in bid order.
     */
    @Test
    fun rewardPreloadThenShowsWithTheRewardThenNotReady() {
        // Init comes first so that the bridge's preload and show answers have a named object to go
        // to.
        bridge.init("GameObject", "1.0.3", "{}")
        bridge.preloadRewardAd("")
        await("reward preload") { bridgeSent(UnityBridge.EVENT_UNION).isNotEmpty() }
        assertEquals(listOf(Triple(1, text(ResultCode.Success), "6")), bridgeSent(UnityBridge.EVENT_UNION))
        // Bigo's bid wins, then MAX, then AdMob; a rewarded show answers after its reward
        bridge.showRewardAd("", "level_end", "")
        // The native show answers by an OnAdCallback message rather than a callback, and the
        // expected "1,1,coins" ends with the reward name passed here.
        Velriren_UnityPlugin.nativeAdShow(1, "", "level_end", "coins")
        val answers = Answers()
        // Both SDK shows share one collector, so the wait below holds until two answers have
        // arrived, in whatever order.
        repeat(2) { Velriren_SDK.rewardAdShow("level_end", answers::onFinish) }
        // The list is in arrival order. The NotReady answer of the last show comes first because
        // it answers at once, while the other show's answer, naming the AdMob unit, waits for its
        // reward.
        await("reward shows") { answers.list.size == 2 }
        assertEquals(listOf(Triple(1, text(ResultCode.Success), "6")), bridgeSent(UnityBridge.EVENT_APP_OPEN_AD))
        assertEquals(listOf("1,1,coins"), onAdCallbacks())
        // the fourth show finds nothing loaded and answers at once
        assertEquals(
            listOf(Triple(0, text(ResultCode.NotReady), ""), Triple(1, text(ResultCode.Success), "ca-app-pub-0000000000000000/1000000001")),
            answers.list,
        )
    }

    /**
     * The plugin's preload answers with the MAX interstitial unit. Of the three shows that follow,
     * the native and bridge shows take the loaded ads, so the SDK show answers NotReady as the
     * second entry.
     */
    @Test
    fun fullVideoPreloadThenShowsThenNotReady() {
        bridge.init("GameObject", "1.0.3", "{}")
        val answers = Answers()
        Velriren_UnityPlugin.fullVideoAdPreload(answers)
        await("interstitial preload") { answers.list.isNotEmpty() }
        assertEquals(Triple(1, text(ResultCode.Success), "max-inter-1"), answers.list[0])
        // MAX wins, Bigo lost (dropped), AdMob is left
        Velriren_UnityPlugin.nativeAdShow(0, "", "shop", "gems")
        bridge.fullVideoAdShow("", "shop", "")
        Velriren_SDK.fullVideoAdShow("shop", answers::onFinish)
        // Both channels are waited on because the SDK answer and the bridge message arrive
        // independently.
        await("interstitial shows") { answers.list.size == 2 && bridgeSent(UnityBridge.EVENT_REWARD_AD).isNotEmpty() }
        assertEquals(listOf("1,0,gems"), onAdCallbacks())
        assertEquals(listOf(Triple(1, text(ResultCode.Success), "3")), bridgeSent(UnityBridge.EVENT_REWARD_AD))
        assertEquals(Triple(0, text(ResultCode.NotReady), ""), answers.list[1])
    }

    /**
     * The test loads, shows, reloads and then stops. appOpenAdStop drops the reloaded ad, so the
     * bridge's start afterwards reports NotReady on EVENT_FULL_AD.
     */
    @Test
    fun appOpenLoadStartThenStopDropsTheLoadedAd() {
        bridge.init("GameObject", "1.0.3", "{}")
        val answers = Answers()
        Velriren_UnityPlugin.appOpenAdLoad(answers)
        await("app open load") { answers.list.isNotEmpty() }
        // The show's answer goes to the same collector as the loads, which is why all three
        // entries name the MAX app-open unit.
        Velriren_UnityPlugin.appOpenAdStart("start", answers)
        await("app open shown") { answers.list.size == 2 }
        Velriren_UnityPlugin.appOpenAdLoad(answers)
        await("app open reload") { answers.list.size == 3 }
        // The stop must come before the bridge start for that start to find nothing loaded.
        Velriren_UnityPlugin.appOpenAdStop()
        bridge.startAppOpenAd()
        await("app open stopped") { bridgeSent(UnityBridge.EVENT_FULL_AD).isNotEmpty() }
        assertEquals(List(3) { Triple(1, text(ResultCode.Success), "max-app-open-1") }, answers.list)
        assertEquals(listOf(Triple(0, text(ResultCode.NotReady), "")), bridgeSent(UnityBridge.EVENT_FULL_AD))
    }

    /**
     * The banner is taken to be the first FrameLayout that is a direct child of the activity's
     * content view. A FrameLayout nested deeper would not be found.
     */
    @Test
    fun bannerInitShowThenHide() {
        val content = StartedSdk.activity.findViewById<ViewGroup>(android.R.id.content)!!
        fun banner() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<FrameLayout>().firstOrNull()
        Velriren_UnityPlugin.bannerAdInit()
        Velriren_UnityPlugin.bannerAdShow("menu", 1)
        await("banner") { banner() != null }
        // The show records its placement in AdSettings, which is read back here.
        assertEquals("menu", AdSettings.placement.value)
        Velriren_UnityPlugin.bannerAdHide()
        // Idling runs the queued work before the view tree is checked for the removed banner.
        StartedSdk.idle()
        assertNull(banner())
    }

    /**
     * An app-open show makes the SDK send a revenue report to the backend's /flowsdk/ad route,
     * whose x parameter is a JSON envelope. Only envelopes with adtype "1" are kept.
     */
    @Test
    fun adRevenueReachesFlowsdkAdWithTheTrackedFields() {
        val answers = Answers()
        Velriren_UnityPlugin.appOpenAdLoad(answers)
        await("app open load") { answers.list.isNotEmpty() }
        Velriren_UnityPlugin.appOpenAdStart("start", answers)
        // Shows of ads another test left (showAwayLoadedAds) may send theirs too
        fun sent() = BackendState.received("/flowsdk/ad").map { JSONObject(it.params.getValue("x")) }
            .filter { it.getJSONObject("data").getString("adtype") == "1" }
        await("revenue sent") { sent().isNotEmpty() }
        // single() also fails if this show reported revenue twice.
        val x = sent().single()
        val data = x.getJSONObject("data")
        assertEquals(listOf("5", "max-app-open-1", "revenue"), listOf(x.getString("union"), x.getString("code"), x.getString("event")))
        assertEquals(
            listOf("1", "start", "AppLovin", "start", "USD"),
            listOf("adtype", "pname", "runion", "rcode", "currency").map { data.getString(it) },
        )
        // recpm must be digits with exactly four decimals, e.g. 1.2345; "1.23" would fail.
        assertTrue(data.getString("recpm").matches(Regex("\\d+\\.\\d{4}")))
        // id must be a non-empty prefix, an underscore and then digits, e.g. "abc_17".
        assertTrue(data.getString("id").matches(Regex(".+_\\d+")))
    }
}

/** AdSettings is one object per JVM (as per process): shows away the ads another test left loaded. */
fun showAwayLoadedAds() {
    // The app open is stopped and the banner hidden through the event bus, because only rewarded
    // and interstitial ads are drained by showing.
    EventBus.post(EventType.AdAppOpenStop.ordinal)
    EventBus.post(EventType.AdBannerHide.ordinal)
    // Resolved once, so each show's message can be compared with the not-ready text.
    val notReady = StartedSdk.app.getString(ResultCode.NotReady.textId)
    for (id in listOf(EventType.AdRewardShow, EventType.AdInterShow)) {
        // Shows of one kind are repeated until one answers not ready. Each show uses one loaded
        // ad, so with two ads loaded the loop runs three times.
        do {
            var msg: String? = null
            // The callback only records the message. The await below blocks until it is set, so
            // each show finishes before the next is posted.
            EventBus.post(id.ordinal, AdShowRequest("", { _, m, _ -> msg = m }))
            await("$id") { msg != null }
        } while (msg != notReady)
    }
}
