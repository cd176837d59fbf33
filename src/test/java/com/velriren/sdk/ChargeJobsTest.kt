package com.velriren.sdk

import android.app.DialogFragment
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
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

/** The charge jobs through Velriren_UnityPlugin / UnityBridge with the program started. */
@RunWith(RobolectricTestRunner::class)
class ChargeJobsTest {
    /**
     * Declared as a getter, so each use calls getInstance again instead of holding one reference.
     */
    private val bridge get() = UnityBridge.getInstance()

    private fun text(code: ResultCode) = StartedSdk.app.getString(code.textId)

    /** The data of each UnitySendMessage of this event. */
    private fun events(event: Int) = UnityPlayer.getSentMessages().map { JSONObject(it.msg) }
        .filter { it.getInt("event") == event }.map { it.getJSONObject("data") }

    /**
     * The total number of toasts shown so far; tests wait for it to step up by one for each failed
     * or cancelled charge.
     */
    private fun toasts() = ShadowToast.shownToastCount()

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
        // Event 1 is the login answer, and a purchase is verified only once it has arrived.
        await("login") { events(1).isNotEmpty() }
    }

    /** A charge of gem that the test's own call pays: delivered to the game's object; its order number. */
    private fun paidCharge(): String {
        // Must be called before the charge so that the next purchase flow ends paid.
        StandInBillingStore.payNextPurchase()
        bridge.charge("""{"productId":"gem","roleId":"r1"}""")
        await("delivery") { events(6).isNotEmpty() }
        // single() also checks that exactly one delivery reached the game's object.
        return events(6).single().getString("orderSn")
    }

    /**
     * Ids the store does not know are left out of the answer rather than failing it, so
     * ["nope","gem"] gives a one-item array.
     */
    @Test
    fun productsAnswerTheIdsTheStoreKnowsAndMalformedJsonIsReportedAndAnsweredWithCode0() {
        val answers = Answers()
        Velriren_UnityPlugin.chargeProducts("""["nope","gem"]""", answers)
        await("products") { answers.list.isNotEmpty() }
        assertEquals(1 to text(ResultCode.Success), answers.list[0].let { it.first to it.second })
        val products = JSONArray(answers.list[0].third)
        assertEquals(1, products.length())
        val gem = products.getJSONObject(0)
        // Compares gem's productId, num and currency with "gem", "1.99" and "USD".
        assertEquals(listOf("gem", "1.99", "USD"), listOf("productId", "num", "currency").map(gem::getString))

        // Truncated JSON still gets an answer, with code 0, and a JSONException is logged under
        // the ErrorReporter tag.
        Velriren_UnityPlugin.chargeProducts("""["gem",""", answers)
        // Idling runs the queued work so that the second answer is in the list before it is
        // checked.
        StartedSdk.idle()
        // Answer codes in arrival order: 1 for the valid request and 0 for the malformed one.
        assertEquals(listOf(1, 0), answers.list.map { it.first })
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").any { "JSONException" in it.msg })
    }

    @Test
    fun chargeOrdersAndEndsUnpaidUnlessTheTestPaysThenTheOrderIsKeptUntilFinished() {
        loggedInThroughUnityBridge()
        // An unknown product fails before any order is made, which is why the route check below
        // lists only gem.
        bridge.charge("""{"productId":"nope","roleId":"r1"}""")
        await("toast") { toasts() == 1 }
        assertEquals(text(ResultCode.ChargeProductError), ShadowToast.getTextOfLatestToast())

        // The order is made and the store's flow ends unpaid: the charge call's answer is shown.
        bridge.charge("""{"productId":"gem","roleId":"r1"}""")
        await("toast") { toasts() == 2 }
        assertEquals(text(ResultCode.ChargeTransactionCancel), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("gem"), BackendState.received("/sdk/api/request").map { it.params["product_id"] })
        // An unpaid flow delivers nothing, and the store holds no purchase.
        assertTrue(events(6).isEmpty() && StandInBillingStore.heldPurchases().isEmpty())

        // This delivery is the only event 6 so far, because the unpaid flow sent none.
        val orderSn = paidCharge()
        val charge = events(6).single()
        assertEquals(listOf("1", text(ResultCode.Success), "gem"), listOf("ret", "msg", "productId").map(charge::getString))
        // The server's response route received the same order number that was delivered to the
        // game.
        assertEquals(orderSn, BackendState.received("/sdk/api/response/100").single().params["order_sn"])
        // Idling before the counts lets any late toast or acknowledgement show up.
        StartedSdk.idle()
        // Kept until the game finishes it: the purchase held, the order open on the server.
        assertEquals(2, toasts())
        assertEquals(1, StandInBillingStore.heldPurchases().size)
        assertFalse(ChargeRoutes.orders.getValue(orderSn).notified)
    }

    /**
     * chargeFinish with an empty order number changes nothing. The real number acknowledges the
     * purchase and notifies the order, and modNotify receives only that number.
     */
    @Test
    fun finishEndsTheDeliveredOrderAndAnEmptyOrderSnIsIgnored() {
        loggedInThroughUnityBridge()
        val orderSn = paidCharge()
        bridge.chargeFinish("")
        bridge.chargeFinish(orderSn)
        await("finish") { ChargeRoutes.orders.getValue(orderSn).notified && StandInBillingStore.heldPurchases().isEmpty() }
        assertEquals(listOf(orderSn), BackendState.received("/sdk/api/modNotify").map { it.params["order_sn"] })
    }

    /**
     * The first recovery finds nothing and toasts ChargeNotItemRestored. After a paid charge the
     * game has not finished, recovery delivers it again as event 6 with the same order number.
     */
    @Test
    fun recoveryWithNothingSaysSoAndAnUnacknowledgedPaidPurchaseIsDelivered() {
        loggedInThroughUnityBridge()
        bridge.chargeRecovery()
        await("toast") { toasts() == 1 }
        assertEquals(text(ResultCode.ChargeNotItemRestored), ShadowToast.getTextOfLatestToast())

        // Delivered once, not finished by the game: the purchase is still unacknowledged.
        val orderSn = paidCharge()
        // Clearing makes the recovery's delivery the only event 6, kept apart from paidCharge's.
        UnityPlayer.clearSentMessages()
        bridge.chargeRecovery()
        await("delivery") { events(6).isNotEmpty() }
        val charge = events(6).single()
        assertEquals(listOf("1", orderSn, "gem"), listOf("ret", "orderSn", "productId").map(charge::getString))
    }

    /**
     * An order of a web product opens its web charge page; the page's link back (ty://ty?ret=N) answers
     * the charge. Paid on the page (the test's own call), the open order is picked up by the unfinished-order
     * poll, which that return starts (once per process), and delivered.
     */
    @Test
    fun webChargeReturnsGiveSuccessCancelPendingFailAndThePaidOrderIsDeliveredAsUnfinished() {
        loggedInThroughUnityBridge()
        // Collects the tags of dialogs already handled, so each webCharge picks the dialog of the
        // page it just opened.
        val shown = mutableSetOf<String>()
        val paid = webCharge(shown)
        // The order is paid on the server before the page's return link is followed.
        ChargeRoutes.payWebOrder(paid.first)
        follow(paid.second, "ty://ty?ret=1")
        await("unfinished order delivered") { events(6).isNotEmpty() }
        assertEquals(listOf("1", paid.first, "webgem"), events(6).single().let { c -> listOf("ret", "orderSn", "productId").map(c::getString) })
        // The paid return shows no toast, because its delivery comes from the unfinished-order
        // poll.
        assertEquals(0, toasts())

        // Each unpaid return shows one toast. shown already holds the paid page's tag, so after
        // the first of these pages the count is 2 and one toast is awaited, then 3 and 2 toasts,
        // and so on.
        val results = listOf("2", "3", "x").map { ret ->
            follow(webCharge(shown).second, "ty://ty?ret=$ret")
            await("toast") { toasts() == shown.size - 1 }
            ShadowToast.getTextOfLatestToast()
        }
        val expected = listOf(ResultCode.ChargeTransactionCancel, ResultCode.ChargeTransactionPending, ResultCode.ChargeTransactionFail)
        // ret 2 maps to cancel, 3 to pending, and anything else, here x, to fail.
        assertEquals(expected.map(::text), results)
    }

    /** Charges webgem: its order number and the web view of the dialog its page opens in. */
    private fun webCharge(shown: MutableSet<String>): Pair<String, WebView> {
        Velriren_UnityPlugin.charge("""{"productId":"webgem","roleId":"r1"}""")
        var dialog: DialogFragment? = null
        // A dialog qualifies once it has a view and its tag, the page URL, is not yet in shown.
        await("web charge dialog") {
            dialog = StartedSdk.activity.fragmentManager.fragments.filterIsInstance<DialogFragment>()
                .firstOrNull { it.view != null && it.tag !in shown }
            dialog != null
        }
        val url = dialog!!.tag!!.also { shown += it }
        val web = dialog!!.view!!.findViewById<WebView>(R.id.ty_wv_main)!!
        // The WebView must have loaded exactly the URL used as the dialog's tag.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // The order number comes from the page URL's order_sn query parameter.
        return Uri.parse(url).getQueryParameter("order_sn")!! to web
    }

    /** The user follows a link in the page: the web view asks its client first. */
    private fun follow(web: WebView, url: String) {
        // A main-frame GET request with a gesture, as a link the user follows would be.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        StartedSdk.idle()
    }

    @Test
    fun manageSubscriptionsOpensThePlaySubscriptionsPage() {
        // No login or init comes first, and the call only starts an activity.
        Velriren_UnityPlugin.manageSubscriptions("vip")
        StartedSdk.idle()
        val intent = shadowOf(StartedSdk.activity).nextStartedActivity
        // The URL carries the app's package name and the sku passed in, and the intent is aimed at
        // the Play Store package.
        assertEquals("https://play.google.com/store/account/subscriptions?id=${StartedSdk.app.packageName}&sku=vip", intent.data.toString())
        assertEquals("com.android.vending", intent.`package`)
    }
}
