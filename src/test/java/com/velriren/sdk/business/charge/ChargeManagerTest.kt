package com.velriren.sdk.business.charge

import android.app.Activity
import android.app.Application
import android.app.DialogFragment
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.android.billingclient.api.StandInBillingStore
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.backend.ChargeRoutes
import com.velriren.sdk.R
import com.velriren.sdk.Velriren_DataCharge
import com.velriren.sdk.Velriren_DataChargeProduct
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.OnToyoRef
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.ResultCodes
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.ValueEventHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChargeManagerTest {
    private lateinit var activity: Activity
    private val answers = mutableListOf<Triple<Int, String, Any?>>()
    private val delivered = mutableListOf<Velriren_DataCharge>()

    private fun text(code: ResultCode) = RuntimeEnvironment.getApplication().getString(code.textId)

    /** Runs the queue's thread until cond holds (network and store answers come back through it). */
    private fun waitFor(cond: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out; answers=$answers delivered=$delivered")
    }

    private fun call(id: EventType, data: Any? = null) {
        EventBus.post(id.ordinal, data) { code, msg, reply -> answers += Triple(code, msg, reply) }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
        ErrorReporter.resultNameResolver.value = { rc -> text(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
        Backend.start()
        BackendState.reset()
        ChargeSetup.putProducts()
        SdkCore.loginRecorder.userId.value = "u1"
        started
        val fn: Any = { _: Int, _: String, data: Velriren_DataCharge -> delivered += data }
        EventBus.post(EventType.ChargeSetCallback.ordinal, fn)
        waitFor { SdkCore.directCallback.value != null }
    }

    @Test
    fun productsAnswerTheStoreProductsInOrderWithoutUnknownIds() {
        call(EventType.ChargeProducts, listOf("vip", "nope", "gem"))
        waitFor { answers.isNotEmpty() }
        val (code, msg, data) = answers.single()
        @Suppress("UNCHECKED_CAST") val list = data as List<Velriren_DataChargeProduct>
        assertEquals(1 to text(ResultCode.Success), code to msg)
        assertEquals(listOf("vip", "gem"), list.map { it.productId })
        assertEquals(listOf("4.99", "1.99"), list.map { it.num })
        assertEquals(listOf(emptyList(), listOf("g_gem")), list.map { it.gameProductIds })
    }

    @Test
    fun withANotifyUrlTheRecoveredPurchaseIsConsumedAtOnceAndDelivered() {
        ChargeRoutes.hasNotifyUrl = true
        val orderSn = ChargeSetup.paidEarlier(activity, "gem")
        call(EventType.ChargeRecovery)
        waitFor { answers.isNotEmpty() && delivered.isNotEmpty() && StandInBillingStore.heldPurchases().isEmpty() }
        assertEquals(Triple(1, text(ResultCode.Success), null), answers.single())
        assertEquals(listOf(orderSn), delivered.map { it.orderSn })
    }

    @Test
    fun aPurchaseVerifiedWithoutAUserIsDelayedThenRecovered() {
        SdkCore.loginRecorder.userId.value = null
        val orderSn = ChargeSetup.paidEarlier(activity, "gem")
        call(EventType.ChargeRecovery)
        waitFor { answers.isNotEmpty() }
        assertEquals(Triple(0, text(ResultCode.ChargeNotifyDelay), null), answers.removeAt(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(delivered.isEmpty())

        SdkCore.loginRecorder.userId.value = "u1"
        call(EventType.ChargeRecovery)
        waitFor { answers.isNotEmpty() && delivered.isNotEmpty() }
        assertEquals(Triple(1, text(ResultCode.Success), null), answers.single())
        assertEquals(listOf(orderSn), delivered.map { it.orderSn })
    }

    @Test
    fun webChargeReturnsGiveSuccessCancelPendingFailAndThePaidOrderIsDeliveredAsUnfinished() {
        val shown = mutableSetOf<String>()
        var paid = ""
        val results = listOf("1", "2", "3", "x").map { ret ->
            answers.clear()
            // An order whose answer carries a web charge page (TypeGate hands it to OnToyoRef).
            val content = ChargeSetup.placeOrder("webgem")
            if (ret == "1") paid = content.getString("data").substringBefore(',').also { ChargeRoutes.payWebOrder(it) }
            call(EventType.Charge)
            EventBus.post(ResultCodes.thirdExtraCode, Pair(Json.parseToJsonElement(content.getString("extra")).jsonObject, {}))
            val dialog = waitForDialog(shown)
            val web = dialog.view!!.findViewById<WebView>(R.id.ty_wv_main)
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("ty://ty?ret=$ret")))
            waitFor { answers.isNotEmpty() }
            answers.single().let { it.first to it.second }
        }
        assertEquals(
            listOf(
                1 to text(ResultCode.Success), 0 to text(ResultCode.ChargeTransactionCancel),
                0 to text(ResultCode.ChargeTransactionPending), 0 to text(ResultCode.ChargeTransactionFail),
            ),
            results,
        )
        // The order paid on the web page is open on the server: the unfinished-order poll delivers it.
        waitFor { delivered.isNotEmpty() }
        assertEquals(paid to "webgem", delivered.first().let { it.orderSn to it.productId })
    }

    /** The web charge dialog shown now (its tag is its URL), not one of those shown before. */
    private fun waitForDialog(shown: MutableSet<String>): DialogFragment {
        var found: DialogFragment? = null
        waitFor {
            found = activity.fragmentManager.fragments.filterIsInstance<DialogFragment>()
                .firstOrNull { it.view != null && it.tag !in shown }
            found != null
        }
        shown += found!!.tag
        return found!!
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    companion object {
        /** One ChargeManager for the run (the queue is one per process), started as the app starts; OnToyoRef as InitTask registers it. */
        private val started by lazy {
            // The SDK's start (run by an earlier test class) attached its own ChargeManager and OnToyoRef:
            // their receivers go, so this test's ones alone answer.
            val queue = EventBus.getEventQueue()
            listOf(EventType.ChargeSetCallback, EventType.ChargeFinished, EventType.ManageSubscriptions, EventType.ChargeTransactions)
                .forEach { queue.clearBucket(it.ordinal) }
            queue.clearBucket(ResultCodes.thirdExtraCode)
            EventBus.start(ChargeManager(), object : com.velriren.sdk.common.event.EventManager {
                override fun getHandlers() = listOf(EventReceiver(ResultCodes.thirdExtraCode, OnToyoRef))
            })
            EventBus.post(EventType.OnBecomeActive.ordinal)
            // The Charge call the web page answers: its order can't be requested here (its
            // session-token param is named by the native library), so the call is only held.
            queue.register("ChargeManagerTest", ValueEventHandler<Any?>(EventType.Charge.ordinal, { _, _, _ -> }))
        }
    }
}
