package com.velriren.sdk.common.event

import android.app.Application
import android.os.Looper
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.common.ErrorReporter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventBusTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val answers = mutableListOf<Triple<Int, String, Any?>>()

    private fun text(code: ResultCode) = app.getString(code.textId)

    /** Runs what was posted to the queue's thread. */
    private fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private fun call(id: EventType, data: Any? = null) =
        EventBus.post(id.ordinal, data) { code, msg, reply -> answers += Triple(code, msg, reply) }

    private fun start(vararg handlers: EventHandler<*, *>) {
        EventBus.start(object : EventManager {
            override fun getHandlers() = handlers.toList()
        })
    }

    @Before
    fun setUp() {
        EventBus.start()
        // As InitEventHandler does on OnCreate: reply texts are the ResultCode's string.
        ErrorReporter.resultNameResolver.value = { rc -> text(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
    }

    @Test
    fun callIsAnsweredWithCodeTextAndData() {
        start(ValueEventHandler<String>(EventType.TransferGet.ordinal, { id, data, _ ->
            EventBus.post(id, 1, ResultCode.Success.ordinal, "$data-done")
        }))
        call(EventType.TransferGet, "code")
        drain()
        assertEquals(listOf(Triple(1, text(ResultCode.Success), "code-done")), answers)
    }

    @Test
    fun unknownIdIsAnsweredWithNoEvent() {
        call(EventType.SocialShare, "x")
        drain()
        assertEquals(listOf(Triple(0, text(ResultCode.Unknown), null)), answers)
    }

    @Test
    fun callWaitsForListenedEventThenRuns() {
        start(ValueEventHandler<Any?>(EventType.CustomerServiceDot.ordinal, { id, _, _ ->
            EventBus.post(id, 1, ResultCode.Success.ordinal)
        }).listen(EventType.PushRoleData.ordinal))
        call(EventType.CustomerServiceDot)
        drain()
        assertEquals(0, answers.size)
        EventBus.post(EventType.PushRoleData.ordinal, "role")
        drain()
        assertEquals(listOf(Triple(1, text(ResultCode.Success), null)), answers)
    }

    @Test
    fun secondCallQueuesUntilFirstIsAnswered() {
        val started = mutableListOf<Any?>()
        start(ValueEventHandler<String>(EventType.SwitchAccount.ordinal, { _, data, _ -> started += data }))
        call(EventType.SwitchAccount, "first")
        call(EventType.SwitchAccount, "second")
        drain()
        assertEquals(listOf<Any?>("first"), started)
        EventBus.post(EventType.SwitchAccount.ordinal, 0, ResultCode.Fail.ordinal, "r1")
        drain()
        assertEquals(listOf<Any?>("first", "second"), started)
        assertEquals(listOf(Triple(0, text(ResultCode.Fail), "r1")), answers)
        EventBus.post(EventType.SwitchAccount.ordinal, 1, ResultCode.Success.ordinal, "r2")
        drain()
        assertEquals(listOf(Triple(0, text(ResultCode.Fail), "r1"), Triple(1, text(ResultCode.Success), "r2")), answers)
    }

    /** Login listens to Init (key 0): only a successful Init reply releases it. */
    @Test
    fun replyOtherThanKeyReleasesListeners() {
        val released = mutableListOf<Int>()
        start(
            ValueEventHandler<Int>(EventType.Unlink.ordinal, { id, code, _ -> EventBus.post(id, code, ResultCode.Success.ordinal) }, 0),
            ValueEventHandler<Any?>(EventType.Link.ordinal, { id, _, _ -> released += id }).listen(EventType.Unlink.ordinal),
        )
        call(EventType.Link)
        call(EventType.Unlink, 0)
        drain()
        assertEquals(listOf<Int>(), released)
        call(EventType.Unlink, 1)
        drain()
        assertEquals(listOf(EventType.Link.ordinal), released)
    }

    @Test
    fun countedObserverLastDeliveryCarriesNoEvent() {
        val seen = mutableListOf<Pair<Int, String>>()
        val id = EventBus.getEventQueue().addCountedObserver<String>(2) { event, data, _ -> seen += event to data }
        EventBus.post(id, "a")
        EventBus.post(id, "b")
        EventBus.post(id, "c")
        drain()
        assertEquals(listOf(id to "a", EventQueue.NO_EVENT to "b"), seen)
    }
}
