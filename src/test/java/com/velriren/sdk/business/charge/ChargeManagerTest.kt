/*
 * Runs charge requests through EventBus against a ChargeManager this class attaches once, with the
 * backend's charge routes and the billing store filled by ChargeSetup before every test. setUp
 * builds a host activity, resets backend and products, logs in user u1, forces the lazy started so
 * the manager is on the queue, then registers a delivery callback and waits until SdkCore holds
 * it. Tests post a request, pump the main looper with waitFor until replies in answers and
 * purchases in delivered appear, and check them against the backend's order records.
 */
package com.velriren.sdk.business.charge

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.android.billingclient.api.StandInBillingStore
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.backend.ChargeRoutes
import com.velriren.sdk.Velriren_ChargeOptions
import com.velriren.sdk.Velriren_DataCharge
import com.velriren.sdk.Velriren_DataChargeProduct
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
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

/**
 * The charge rules no job test reaches (the program's catalog is read once per process): catalog kinds
 * (a subscription is queried as one), the game's notify URL, a purchase verified with no user. Orders are
 * placed by the charge itself, on a ChargeManager of its own, through EventBus.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChargeManagerTest {
    private lateinit var activity: Activity
    /**
     * Each reply is (code, result text, data); data is Any? because a products reply carries a
     * list while charge replies carry null.
     */
    private val answers = mutableListOf<Triple<Int, String, Any?>>()
    /**
     * Purchases handed to the callback registered through ChargeSetCallback, apart from the direct
     * replies to each call.
     */
    private val delivered = mutableListOf<Velriren_DataCharge>()

    /**
     * Resolves the same text setUp's resolver gives a ResultCode, so expected messages compare as
     * plain strings.
     */
    private fun text(code: ResultCode) = RuntimeEnvironment.getApplication().getString(code.textId)

    /** Runs the queue's thread until cond holds (network and store answers come back through it). */
    private fun waitFor(cond: () -> Boolean) {
        // 500 passes with a 10 ms sleep each give about 5 s; the error message lists both
        // collections, showing which part never arrived.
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
        // getOrNull makes an unknown ordinal map to ResultCode.Unknown instead of throwing.
        ErrorReporter.resultNameResolver.value = { rc -> text(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
        Backend.start()
        BackendState.reset()
        ChargeSetup.putProducts()
        // A logged-in user before any purchase; the delayed-verification test clears it to reach
        // that path.
        SdkCore.loginRecorder.userId.value = "u1"
        // Reading the lazy property runs its block only on the first test of the run; later tests
        // just read the stored result.
        started
        // Typed as Any so the lambda itself is the event's data; once the handler has taken it,
        // SdkCore.directCallback is set, which the wait below watches.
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
        // Ids the store lacks, here nope, are dropped, and the rest keep the request's order, vip
        // before gem; vip was put with no game product ids, so its list is empty while gem has
        // g_gem.
        assertEquals(listOf("vip", "gem"), list.map { it.productId })
        assertEquals(listOf("4.99", "1.99"), list.map { it.num })
        assertEquals(listOf(emptyList(), listOf("g_gem")), list.map { it.gameProductIds })
    }

    /** A charge of gem that the test's own call pays; the answer to the Charge call comes to [answers]. */
    private fun paidCharge() {
        // Set before the Charge call so the next purchase the store is asked for completes as
        // paid.
        StandInBillingStore.payNextPurchase()
        call(EventType.Charge, Velriren_ChargeOptions("gem"))
    }

    @Test
    fun withANotifyUrlThePaidPurchaseIsConsumedAtOnceAndDelivered() {
        // The backend answers with a notify URL for the game, the case in which the paid purchase
        // is consumed at once.
        ChargeRoutes.hasNotifyUrl = true
        paidCharge()
        // All three must hold at once: the reply, the delivery, and no held purchases left, which
        // shows the purchase was consumed.
        waitFor { answers.isNotEmpty() && delivered.isNotEmpty() && StandInBillingStore.heldPurchases().isEmpty() }
        assertEquals(Triple(1, text(ResultCode.Success), null), answers.single())
        assertEquals(listOf("gem"), delivered.map { it.productId })
        // The delivered order number is the key of the backend's order record, which must be
        // marked notified.
        assertTrue(ChargeRoutes.orders.getValue(delivered.single().orderSn).notified)
    }

    @Test
    fun aPurchaseVerifiedWithoutAUserIsDelayedThenRecovered() {
        // With no user, the reply is code 0 with ChargeNotifyDelay text and nothing is delivered
        // yet.
        SdkCore.loginRecorder.userId.value = null
        paidCharge()
        waitFor { answers.isNotEmpty() }
        assertEquals(Triple(0, text(ResultCode.ChargeNotifyDelay), null), answers.removeAt(0))
        // One more looper run shows no delivery arrives late.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(delivered.isEmpty())

        SdkCore.loginRecorder.userId.value = "u1"
        // With the user back, recovery answers Success and delivers the held purchase, whose order
        // number is the only order the backend recorded.
        call(EventType.ChargeRecovery)
        waitFor { answers.isNotEmpty() && delivered.isNotEmpty() }
        assertEquals(Triple(1, text(ResultCode.Success), null), answers.single())
        assertEquals(listOf(ChargeRoutes.orders.keys.single()), delivered.map { it.orderSn })
    }

    companion object {
        /** One ChargeManager for the run (the queue is one per process), started as the app starts. */
        private val started by lazy {
            // The SDK's start (run by an earlier test class) attached its own ChargeManager: its
            // receivers go, so this test's ones alone answer.
            val queue = EventBus.getEventQueue()
            // Only the buckets of these four events are cleared; receivers of every other event
            // stay as they were.
            listOf(EventType.ChargeSetCallback, EventType.ChargeFinished, EventType.ManageSubscriptions, EventType.ChargeTransactions)
                .forEach { queue.clearBucket(it.ordinal) }
            EventBus.start(ChargeManager())
            // Posted once, right after the manager is attached, as when the app becomes active.
            EventBus.post(EventType.OnBecomeActive.ordinal)
        }
    }
}
