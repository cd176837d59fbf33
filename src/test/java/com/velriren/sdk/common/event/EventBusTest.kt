/*
 * Exercises EventBus and its EventQueue under Robolectric: calls with answer callbacks, replies
 * posted with a code and result ordinal, calls held until a listened event, queued calls,
 * key-gated release, one-shot waiters and counted observers. Each test installs its own handlers
 * through EventBus.start with an anonymous EventManager, posts, and then drains the main looper,
 * where dispatch runs. Answers are checked as triples of code, text and data, with texts taken
 * from the ResultCode strings that setUp wires in.
 */
package com.velriren.sdk.common.event

import android.app.Application
import android.os.Looper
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
    /**
     * Every callback passed through call appends here, in the order the answers arrive.
     */
    private val answers = mutableListOf<Triple<Int, String, Any?>>()

    private fun text(code: ResultCode) = app.getString(code.textId)

    /** Runs what was posted to the queue's thread. */
    private fun drain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The callback receives the answer's code, its text and its data.
     */
    private fun call(id: Int, data: Any? = null) =
        EventBus.post(id, data) { code, msg, reply -> answers += Triple(code, msg, reply) }

    /** Ids no handler of the program uses (the queue and its handlers outlive a test class in one JVM). */
    private companion object {
        const val UNHANDLED = 9000
        const val CALLED = 9001
        const val WAITING = 9002
        const val WAITED_FOR = 9003
        const val BUSY = 9004
        const val KEYED = 9005
        const val LISTENER = 9006
        const val AWAITED = 9007
    }

    private fun start(vararg handlers: EventHandler<*, *>) {
        EventBus.start(object : EventManager {
            override fun getHandlers() = handlers.toList()
        })
    }

    @Before
    fun setUp() {
        // Starts the bus with no manager before each test; tests that need handlers call start
        // again with theirs.
        EventBus.start()
        // As InitEventHandler does on OnCreate: reply texts are the ResultCode's string.
        ErrorReporter.resultNameResolver.value = { rc -> text(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
    }

    @Test
    fun callIsAnsweredWithCodeTextAndData() {
        start(ValueEventHandler<String>(CALLED, { id, data, _ ->
            EventBus.post(id, 1, ResultCode.Success.ordinal, "$data-done")
        }))
        call(CALLED, "code")
        drain()
        assertEquals(listOf(Triple(1, text(ResultCode.Success), "code-done")), answers)
    }

    @Test
    fun unknownIdIsAnsweredWithNoEvent() {
        call(UNHANDLED, "x")
        drain()
        // With no handler for the id, the caller is still answered: code 0, Unknown's text and no
        // data.
        assertEquals(listOf(Triple(0, text(ResultCode.Unknown), null)), answers)
    }

    @Test
    fun callWaitsForListenedEventThenRuns() {
        start(ValueEventHandler<Any?>(WAITING, { id, _, _ ->
            EventBus.post(id, 1, ResultCode.Success.ordinal)
        }).listen(WAITED_FOR))
        call(WAITING)
        drain()
        // listen(WAITED_FOR) holds the call until WAITED_FOR is posted, so nothing is answered
        // after the first drain.
        assertEquals(0, answers.size)
        EventBus.post(WAITED_FOR, "role")
        drain()
        assertEquals(listOf(Triple(1, text(ResultCode.Success), null)), answers)
    }

    @Test
    fun secondCallQueuesUntilFirstIsAnswered() {
        val started = mutableListOf<Any?>()
        start(ValueEventHandler<String>(BUSY, { _, data, _ -> started += data }))
        call(BUSY, "first")
        call(BUSY, "second")
        drain()
        // The handler is busy with first, so second waits in the queue.
        assertEquals(listOf<Any?>("first"), started)
        // Replying to first (code 0, Fail, r1) both answers it and lets second start on the next
        // drain.
        EventBus.post(BUSY, 0, ResultCode.Fail.ordinal, "r1")
        drain()
        assertEquals(listOf<Any?>("first", "second"), started)
        assertEquals(listOf(Triple(0, text(ResultCode.Fail), "r1")), answers)
        EventBus.post(BUSY, 1, ResultCode.Success.ordinal, "r2")
        drain()
        assertEquals(listOf(Triple(0, text(ResultCode.Fail), "r1"), Triple(1, text(ResultCode.Success), "r2")), answers)
    }

    /** Login listens to Init (key 0): only a successful Init reply releases it. */
    @Test
    fun replyOtherThanKeyReleasesListeners() {
        val released = mutableListOf<Int>()
        start(
            ValueEventHandler<Int>(KEYED, { id, code, _ -> EventBus.post(id, code, ResultCode.Success.ordinal) }, 0),
            ValueEventHandler<Any?>(LISTENER, { id, _, _ -> released += id }).listen(KEYED),
        )
        call(LISTENER)
        // Here KEYED replies with code 0, which equals its key, so LISTENER stays held; the call
        // with 1 below gives a reply other than the key and releases it.
        call(KEYED, 0)
        drain()
        assertEquals(listOf<Int>(), released)
        call(KEYED, 1)
        drain()
        assertEquals(listOf(LISTENER), released)
    }

    /** A waiter removes itself while it is handled; the next one still hears the same send. */
    @Test
    fun everyWaiterHearsTheEvent() {
        val woken = mutableListOf<String>()
        // Both waiters register for AWAITED with 0, and each is called with true once the event is
        // posted, in the order they were added.
        EventBus.getEventQueue().waitForEvent(AWAITED, 0) { woken += "first:$it" }
        EventBus.getEventQueue().waitForEvent(AWAITED, 0) { woken += "second:$it" }
        EventBus.post(AWAITED, "x")
        drain()
        assertEquals(listOf("first:true", "second:true"), woken)
    }

    @Test
    fun countedObserverLastDeliveryCarriesNoEvent() {
        val seen = mutableListOf<Pair<Int, String>>()
        // The observer takes two deliveries, and the returned id is the one to post to: a arrives
        // with that id, b arrives with NO_EVENT as the last delivery, and c reaches no one.
        val id = EventBus.getEventQueue().addCountedObserver<String>(2) { event, data, _ -> seen += event to data }
        EventBus.post(id, "a")
        EventBus.post(id, "b")
        EventBus.post(id, "c")
        drain()
        assertEquals(listOf(id to "a", EventQueue.NO_EVENT to "b"), seen)
    }
}
