/*
 * Checks the rules AdSettings applies to ad preload, show and banner requests posted on EventBus.
 * setUp puts ad ids into the test package's meta-data, builds a host activity, gives every
 * AdPlatforms entry a lookup over that meta-data and initialises it, then starts the SDK's init
 * and calls showAwayLoadedAds. Each test posts requests, drains the main looper so the queue and
 * the ad callbacks run, and compares the replies collected in answers, each being (code, result
 * text, data).
 */
package com.velriren.sdk.business.ad1

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.MetaDataLookup
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.init.NativeInitializer
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.helper.ResourceHelper
import com.velriren.sdk.showAwayLoadedAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Ad rules through EventBus with AdSettings attached; the networks configured by meta-data as InitTask does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdSettingsTest {
    /**
     * Filled in the order replies arrive and compared as a whole list, so an extra or missing
     * reply makes a test fail.
     */
    private val answers = mutableListOf<Triple<Int, String, String>>()
    private lateinit var activity: Activity

    /**
     * Runs everything waiting on the main looper, where EventBus handlers and the callbacks they
     * post run.
     */
    private fun drain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The event's ordinal is the bus id; every reply, success or failure, is appended to answers.
     */
    private fun preload(id: EventType) =
        EventBus.post<String>(id.ordinal, false) { code, msg, data -> answers += Triple(code, msg, data) }

    /**
     * The placement name travels inside AdShowRequest together with the reply callback.
     */
    private fun show(id: EventType, pname: String) =
        EventBus.post(id.ordinal, AdShowRequest(pname, { code, msg, data -> answers += Triple(code, msg, data) }))

    /**
     * Builds an expected reply with the same text setUp's resolver gives, e.g. answer(0,
     * ResultCode.Fail, "") for a preload no network filled.
     */
    private fun answer(code: Int, rc: ResultCode, data: String) = Triple(code, AppConfigLoader.localize(rc), data)

    /** The ad views over the activity's content (the banner's container holds one). */
    private fun bannerView(): View? {
        // Only the first FrameLayout child of the content view and its first child are looked at,
        // so null means there is either no container or an empty one.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<FrameLayout>().firstOrNull()?.getChildAt(0)
    }

    @Before
    fun setUp() {
        // As InitEventHandler does on OnCreate: reply texts are the ResultCode's text
        ErrorReporter.resultNameResolver.value = { rc -> AppConfigLoader.localize(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
        val app = RuntimeEnvironment.getApplication()
        // Set before the activity and the lookup are built, since MetaDataLookup reads this
        // application info below.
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
        // Each platform gets the lookup before initialize, so it reads its app and unit ids from
        // the meta-data above; ids not put there stay empty.
        AdPlatforms.platforms.forEach {
            it.setMetaDataLookup(lookup)
            it.initialize(0)
        }
        // The SDK's start attaches AdSettings, once: EventBus is one queue for the whole run.
        NativeInitializer.startInit()
        drain()
        showAwayLoadedAds()
    }

    @Test
    fun interstitialPreloadFailsWhenNoNetworkLoads() {
        // Only MAX hands out an interstitial here, and its unit id is empty
        preload(EventType.AdInterPreload)
        drain()
        assertEquals(listOf(answer(0, ResultCode.Fail, "")), answers)
    }

    @Test
    fun aRewardClosedBeforeItsRewardOrAShowThatFailsAnswersFail() {
        preload(EventType.AdRewardPreload)
        drain()
        show(EventType.AdRewardShow, "level_end")
        // The user closes Bigo's winning ad as soon as it is on screen, before the reward
        val looper = shadowOf(Looper.getMainLooper())
        // Steps the looper one task at a time and stops as soon as the latest dialog is showing or
        // nothing is left, so later tasks, the reward among them, have not run when the dialog is
        // dismissed.
        while (ShadowDialog.getLatestDialog()?.isShowing != true && !looper.isIdle) looper.runOneTask()
        ShadowDialog.getLatestDialog().dismiss()
        drain()
        // MAX's app-open ad was loaded on an activity that is gone when it is to be shown
        preload(EventType.AdAppOpenPreload)
        drain()
        activity.finish()
        show(EventType.AdAppOpenShow, "start")
        drain()
        // The four replies are, in order, the reward preload, the closed reward show, the app-open
        // preload and the app-open show on the finished activity; a success carries the id of the
        // unit that loaded.
        assertEquals(
            listOf(answer(1, ResultCode.Success, "bigo-reward"), answer(0, ResultCode.Fail, ""), answer(1, ResultCode.Success, "max-open"), answer(0, ResultCode.Fail, "")),
            answers,
        )
    }

    @Test
    fun bannerShowLoadsWhenNoneIsLoadedKeepsTheOneOnScreenAndFalseHides() {
        // With no banner loaded yet, this first show loads one; the view placed is a TextView
        // whose text is the banner unit id, which tells the next line which unit filled it.
        EventBus.post(EventType.AdBannerShow.ordinal, AdSettings.BannerShowParams("menu", true))
        drain()
        val shown = bannerView()
        assertEquals("bigo-banner", (shown as TextView).text)
        EventBus.post(EventType.AdBannerShow.ordinal, AdSettings.BannerShowParams("shop", true))
        drain()
        // assertSame rather than equals: a second show with a new placement keeps the very same
        // view and only changes AdSettings.placement.
        assertSame(shown, bannerView())
        assertEquals("shop", AdSettings.placement.value)
        EventBus.post(EventType.AdBannerShow.ordinal, AdSettings.BannerShowParams("shop", false))
        drain()
        // Showing with false takes the banner away, so bannerView finds no container or an empty
        // one.
        assertNull(bannerView())
    }
}
