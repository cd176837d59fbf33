package com.velriren.sdk.business.ad1

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.MetaDataLookup
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.init.NativeInitializer
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.helper.ResourceHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Ad rules through EventBus with AdSettings attached; the networks configured by meta-data as InitTask does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdSettingsTest {
    private val answers = mutableListOf<Triple<Int, String, String>>()
    private lateinit var activity: Activity

    private fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private fun preload(id: EventType) =
        EventBus.post<String>(id.ordinal, false) { code, msg, data -> answers += Triple(code, msg, data) }

    private fun show(id: EventType, pname: String) =
        EventBus.post(id.ordinal, AdShowRequest(pname, { code, msg, data -> answers += Triple(code, msg, data) }))

    private fun answer(code: Int, rc: ResultCode, data: String) = Triple(code, AppConfigLoader.localize(rc), data)

    /** The ad views over the activity's content (the banner's container holds one). */
    private fun bannerView(): View? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<FrameLayout>().firstOrNull()?.getChildAt(0)
    }

    @Before
    fun setUp() {
        // As InitEventHandler does on OnCreate: reply texts are the ResultCode's text
        ErrorReporter.resultNameResolver.value = { rc -> AppConfigLoader.localize(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("AdmobEnable", "1")
            putString("velriren_res_AD_ADMOB_REWARD_UNION_ID", "ca-app-pub-1/reward")
            putString("velriren_res_AD_BIGO_APP_ID", "bigo-app")
            putString("velriren_res_AD_BIGO_REWARD_UNION_ID", "bigo-reward")
            putString("velriren_res_AD_BIGO_BANNER_UNION_ID", "bigo-banner")
            putString("velriren_res_APPLOVIN_SDK_KEY", "max-key")
            putString("velriren_res_AD_MAX_APP_OPEN_UNION_ID", "max-open")
        }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
        val lookup = MetaDataLookup(ResourceHelper.getApplicationInfo(activity))
        AdPlatforms.platforms.forEach {
            it.setMetaDataLookup(lookup)
            it.initialize(0)
        }
        // The SDK's start attaches AdSettings, once: EventBus is one queue for the whole run.
        NativeInitializer.startInit()
        drain()
    }

    @Test
    fun rewardShowsTheHighestPriceFirstWithItsRewardThenNotReady() {
        preload(EventType.AdRewardPreload)
        drain()
        // Bigo's bid beats AdMob's fixed -1.0; AdMob is told it lost but stays loaded
        assertEquals(listOf(answer(1, ResultCode.Success, "bigo-reward")), answers)
        repeat(3) {
            show(EventType.AdRewardShow, "level_end")
            drain()
        }
        assertEquals(
            listOf(
                answer(1, ResultCode.Success, "bigo-reward"),
                answer(1, ResultCode.Success, "ca-app-pub-1/reward"),
                answer(0, ResultCode.NotReady, ""),
            ),
            answers.drop(1),
        )
    }

    @Test
    fun interstitialPreloadFailsWhenNoNetworkLoads() {
        // Only MAX hands out an interstitial here, and its unit id is empty
        preload(EventType.AdInterPreload)
        drain()
        assertEquals(listOf(answer(0, ResultCode.Fail, "")), answers)
    }

    @Test
    fun appOpenStopDropsTheLoadedAd() {
        preload(EventType.AdAppOpenPreload)
        drain()
        EventBus.post(EventType.AdAppOpenStop.ordinal)
        show(EventType.AdAppOpenShow, "start")
        drain()
        assertEquals(listOf(answer(1, ResultCode.Success, "max-open"), answer(0, ResultCode.NotReady, "")), answers)
    }

    @Test
    fun bannerShowsAfterInitAndHides() {
        EventBus.post(EventType.AdBannerInit.ordinal)
        drain()
        EventBus.post(EventType.AdBannerShow.ordinal, AdSettings.BannerShowParams("menu", true))
        drain()
        assertNotNull(bannerView())
        assertEquals("menu", AdSettings.placement.value)
        EventBus.post(EventType.AdBannerHide.ordinal)
        drain()
        assertNull(bannerView())
    }

    @Test
    fun showRevenueReachesFlowsdkAdWithTheTrackedFields() {
        Backend.start()
        try {
            BackendState.reset()
            preload(EventType.AdAppOpenPreload)
            drain()
            show(EventType.AdAppOpenShow, "start")
            drain()
            var sent = BackendState.received("/flowsdk/ad")
            val until = System.currentTimeMillis() + 10_000
            while (sent.isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(50)
                drain()
                sent = BackendState.received("/flowsdk/ad")
            }
            val x = Json.parseToJsonElement(sent.single().params.getValue("x")).jsonObject
            val data = x.getValue("data").jsonObject
            assertEquals("revenue", x.getValue("event").jsonPrimitive.content)
            assertEquals(5, x.getValue("union").jsonPrimitive.int)
            assertEquals("max-open", x.getValue("code").jsonPrimitive.content)
            assertEquals("1", data.getValue("adtype").jsonPrimitive.content)
            assertEquals("start", data.getValue("pname").jsonPrimitive.content)
            assertEquals("AppLovin", data.getValue("runion").jsonPrimitive.content)
            assertEquals("USD", data.getValue("currency").jsonPrimitive.content)
            assertTrue(data.getValue("recpm").jsonPrimitive.content.toDouble() > 0)
        } finally {
            Backend.stop()
        }
    }
}
