package com.velriren.sdk

import com.android.billingclient.api.StandInBillingStore
import com.unity3d.player.UnityPlayer
import com.velriren.backend.BackendState
import com.velriren.backend.ChargeRoutes
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.charge.ChargeSetup
import com.velriren.sdk.overseassdk.bridge.unity.UnityBridge
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Issue 9's jobs (charge) through Velriren_UnityPlugin / UnityBridge with the program started. */
@RunWith(RobolectricTestRunner::class)
class ChargeJobsTest {
    private val bridge get() = UnityBridge.getInstance()

    private fun text(code: ResultCode) = StartedSdk.app.getString(code.textId)

    /** The data of each UnitySendMessage of this event. */
    private fun events(event: Int) = UnityPlayer.getSentMessages().map { JSONObject(it.msg) }
        .filter { it.getInt("event") == event }.map { it.getJSONObject("data") }

    private fun reported(tag: String, what: String) = ShadowLog.getLogsForTag(tag).any { what in it.msg }

    @Before
    fun setUp() {
        StartedSdk.start()
        ChargeSetup.putProducts()
    }

    @After
    fun tearDown() = StartedSdk.finish()

    /** Verifying a purchase needs a user; the game's object gets the charge results (event 6). */
    private fun loggedInThroughUnityBridge() {
        bridge.init("GameObject", "1.0.3", "{}")
        bridge.login()
        await("login") { events(1).isNotEmpty() }
    }

    @Test
    fun productsAnswerTheIdsTheStoreKnowsAndMalformedJsonIsOnlyReported() {
        val answers = Answers()
        Velriren_UnityPlugin.chargeProducts("""["nope","gem"]""", answers)
        await("products") { answers.list.isNotEmpty() }
        assertEquals(1 to text(ResultCode.Success), answers.list[0].let { it.first to it.second })
        val products = JSONArray(answers.list[0].third)
        assertEquals(1, products.length())
        val gem = products.getJSONObject(0)
        assertEquals(listOf("gem", "1.99", "USD"), listOf("productId", "num", "currency").map(gem::getString))

        Velriren_UnityPlugin.chargeProducts("""["gem",""", answers)
        StartedSdk.idle()
        assertEquals(1, answers.list.size)
        assertTrue(reported("ErrorReporter", "JSONException"))
    }

    @Test
    fun chargeAnswersAnUnknownProductAndAStoreProductStopsAtTheNativeParamName() {
        val delivered = Answers()
        Velriren_UnityPlugin.chargeSetCallback(delivered)
        Velriren_UnityPlugin.charge("""{"productId":"nope","roleId":"r1"}""")
        await("toast") { ShadowToast.shownToastCount() == 1 }
        assertEquals(text(ResultCode.ChargeProductError), ShadowToast.getTextOfLatestToast())

        // The order's session-token param is named by the native library, which isn't here: the
        // queue's catch reports it, no order is requested and the call stays unanswered.
        Velriren_UnityPlugin.charge("""{"productId":"gem","roleId":"r1"}""")
        await("the native failure") { reported("EventObserver", "UnsatisfiedLinkError") }
        StartedSdk.idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(BackendState.received("/sdk/api/request").isEmpty())
        assertTrue(delivered.list.isEmpty())
    }

    @Test
    fun recoveryWithNothingSaysSoAndAnUnacknowledgedPaidPurchaseIsDelivered() {
        loggedInThroughUnityBridge()
        bridge.chargeRecovery()
        await("toast") { ShadowToast.shownToastCount() == 1 }
        assertEquals(text(ResultCode.ChargeNotItemRestored), ShadowToast.getTextOfLatestToast())

        val orderSn = ChargeSetup.paidEarlier(StartedSdk.activity, "gem")
        bridge.chargeRecovery()
        await("delivery") { events(6).isNotEmpty() }
        val charge = events(6).single()
        assertEquals(listOf("1", text(ResultCode.Success), orderSn, "gem"), listOf("ret", "msg", "orderSn", "productId").map(charge::getString))
    }

    @Test
    fun finishEndsTheDeliveredOrderAndAnEmptyOrderSnIsIgnored() {
        loggedInThroughUnityBridge()
        val orderSn = ChargeSetup.paidEarlier(StartedSdk.activity, "gem")
        bridge.chargeRecovery()
        await("delivery") { events(6).isNotEmpty() }
        StartedSdk.idle()
        // Kept until the game finishes it: the purchase held, the order open on the server.
        assertEquals(1, StandInBillingStore.heldPurchases().size)
        assertFalse(ChargeRoutes.orders.getValue(orderSn).notified)

        bridge.chargeFinish("")
        bridge.chargeFinish(orderSn)
        await("finish") { ChargeRoutes.orders.getValue(orderSn).notified && StandInBillingStore.heldPurchases().isEmpty() }
        assertEquals(listOf(orderSn), BackendState.received("/sdk/api/modNotify").map { it.params["order_sn"] })
    }

    @Test
    fun manageSubscriptionsOpensThePlaySubscriptionsPage() {
        Velriren_UnityPlugin.manageSubscriptions("vip")
        StartedSdk.idle()
        val intent = shadowOf(StartedSdk.activity).nextStartedActivity
        assertEquals("https://play.google.com/store/account/subscriptions?id=${StartedSdk.app.packageName}&sku=vip", intent.data.toString())
        assertEquals("com.android.vending", intent.`package`)
    }
}
