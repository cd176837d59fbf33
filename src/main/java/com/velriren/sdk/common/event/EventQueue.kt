/*
 * Routes integer events and request targets between registered handlers, receivers and observers,
 * keeping them per id in EventBuckets and keeping value handlers in a map. Until start runs, call
 * and send only queue their input. start attaches the managers, then replays the queued calls and
 * then the queued sends, each in arrival order. send marks ids in [0, 9999] as dispatching until
 * endDispatch clears them, and handlers and receivers are checked against that set to decide
 * whether to run now or park work in their pending lists. Ids from 10000 up go to counted
 * observers, and waitForEvent adds a timeout to a self-removing observer.
 */
package com.velriren.sdk.common.event

import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger2
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic

class EventQueue {
    companion object {
        /**
         * Registered handler ids and listened event ids must lie in this range, which checkEventId
         * enforces.
         */
        const val MIN_EVENT = 0
        const val MAX_EVENT = 9999
        const val RESET_ID = -9999
        const val NO_EVENT = -1
        private val logger = Logger2(EventQueue::class)

        internal fun unknownCallerMessage(target: EventTarget<*, *>) = "caller not found,$target"

        internal fun notReadyMessage(handler: EventHandler<*, *>, target: EventTarget<*, *>) =
            "caller watch events not ready,${handler.describe()},$target"

        internal fun unknownCallbackMessage(message: EventMeta) = "caller not found,$message"

        internal fun callingMessage(handler: EventHandler<*, *>, target: EventTarget<*, *>) =
            "caller is calling,${handler.describe()},$target"

        internal fun receiverNotReadyMessage(receiver: EventReceiver<*>, id: Int) =
            "receiver watch events not ready,${receiver.describe()},${ErrorReporter.eventName(id)}"

        /**
         * Ignores the event, payload and context and reports success.
         */
        internal fun invokeWithTrue(function: (Boolean) -> Unit, event: Int, any: Any?, context: EventHandlerContext) {
            function(true)
        }

        /**
         * Only the caller that flips done from false removes the observer and reports false.
         */
        private fun completeOnce(
            done: AtomicBoolean,
            queue: EventQueue,
            observer: OnceCallbackObserver,
            function: (Boolean) -> Unit,
        ) {
            if (done.compareAndSet(false, true)) {
                queue.removeObserver(observer)
                function(false)
            }
        }
    }

    /**
     * Sets flag and unsubscribes itself before running func, so it fires once, and a timeout that
     * runs later finds flag already set and does nothing.
     */
    private class OnceCallbackObserver(
        func: (Int, Any?, EventHandlerContext) -> Unit,
        private val flag: AtomicBoolean,
    ) : EventObserver<Any?>(func) {
        override fun handle(id: Int, data: Any?, context: EventHandlerContext) {
            flag.value = true
            context.eventQueue.removeObserver(this)
            super.handle(id, data, context)
        }
    }

    /**
     * Each list is allocated on first access, so a bucket holds only the lists some getter has
     * touched.
     */
    private class EventBucket {
        private var receivers: ArrayList<EventReceiver<*>>? = null
        private var handlers: ArrayList<EventHandler<*, *>>? = null
        private var observers: ArrayList<EventObserver<*>>? = null

        fun getObservers() = observers ?: ArrayList<EventObserver<*>>().also { observers = it }

        fun getHandlers() = handlers ?: ArrayList<EventHandler<*, *>>().also { handlers = it }

        fun getReceivers() = receivers ?: ArrayList<EventReceiver<*>>().also { receivers = it }

        companion object {
            fun create(): EventBucket = EventBucket()
        }
    }

    /**
     * Holds one value handler per id, and call and callback look targets up here.
     */
    private val handlers = mutableMapOf<Int, ValueEventHandler<*>>()
    private val buckets = mutableMapOf<Int, EventBucket>()
    /**
     * Holds the ids sent since their last endDispatch.
     */
    private val dispatchingEvents = mutableSetOf<Int>()
    /**
     * Generated ids start at 10000, above every registered event id, so they never share a bucket
     * with one.
     */
    private var nextId = MAX_EVENT + 1
    private var ready = false
    /**
     * Both lists exist only before start. start nulls them, and because ready is then true, later
     * calls and sends go straight through.
     */
    private var pendingMessages: MutableList<EventTarget<*, *>>? = mutableListOf()
    private var pendingEvents: MutableList<Pair<Int, Any?>>? = mutableListOf()

    /**
     * A value handler is stored by id, and a later one with the same id replaces it. A receiver
     * joins the receiver list of its id's bucket. Each id in handler.events then lists the handler
     * in that bucket, so sending that event lets the handler drain parked work.
     */
    fun register(name: String?, handler: EventHandler<*, *>) {
        checkEventId(handler.id)
        handler.name = name
        when (handler) {
            is ValueEventHandler<*> -> handlers[handler.id] = handler
            is EventReceiver<*> -> buckets.getOrPut(handler.id) { EventBucket.create() }.getReceivers().add(handler)
        }
        // An out-of-range id here throws after the handler is already stored and its earlier
        // events are already subscribed.
        handler.events?.forEach {
            checkEventId(it)
            val bucket = buckets.getOrPut(it) { EventBucket.create() }
            bucket.getHandlers().add(handler)
        }
    }

    /**
     * Drops all receivers, handlers and observers for id at once. OneShotEventObserver uses it
     * when its count runs out.
     */
    internal fun clearBucket(id: Int) {
        buckets.remove(id)
    }

    fun isDispatching(id: Int) = dispatchingEvents.contains(id)

    internal fun hasBucket(id: Int) = id in buckets

    /**
     * Removes the observer by identity from the bucket of each id in its set, skipping ids that
     * have no bucket. An equal but distinct observer stays.
     */
    fun removeObserver(observer: EventObserver<*>) {
        observer.getEventSet().forEach { id ->
            val bucket = buckets[id]
            if (bucket != null) {
                val observers = bucket.getObservers()
                val matches = ArrayList<EventObserver<*>>()
                for (candidate in observers) {
                    if (candidate === observer) {
                        matches.add(candidate)
                    }
                }
                if (matches.isNotEmpty()) {
                    observers.removeAll(matches)
                }
            }
        }
    }

    /**
     * Handlers are registered under the manager's class name and observers are added before
     * onAttach, so onAttach sees the queue with them in place.
     */
    fun attachManager(manager: EventManager) {
        for (handler in manager.getHandlers()) {
            register(manager::class.simpleName, handler)
        }
        val observers = manager.getObservers()
        if (observers.isNotEmpty()) {
            this.addObservers(*observers.toTypedArray())
        }
        manager.onAttach(this)
    }

    fun start(vararg managers: EventManager) {
        for (manager in managers) {
            this.attachManager(manager)
        }
        ready = true
        // A call that sends during replay goes out at once, because ready is already true.
        pendingMessages?.forEach { call(it) }
        pendingMessages = null
        pendingEvents?.forEach { send(it.first, it.second) }
        pendingEvents = null
    }

    /**
     * Reports the error before throwing it, so a report exists even if the caller catches it.
     */
    internal fun checkEventId(event: Int) {
        if (event < MIN_EVENT || event > MAX_EVENT) {
            val error = RuntimeException("event($event)必须在[${MIN_EVENT},${MAX_EVENT}]范围内")
            ErrorReporter.report(error)
            throw error
        }
    }

    fun addObservers(vararg observers: EventObserver<*>) {
        for (observer in observers) {
            for (event in observer.getEventSet()) {
                checkEventId(event)
                val bucket = buckets.getOrPut(event) { EventBucket.create() }
                bucket.getObservers().add(observer)
            }
        }
    }

    /**
     * Returns the new id. The observer fires on the first send of that id, and then its bucket is
     * cleared.
     */
    fun <T> addObserver(
        function: (Int, T, EventHandlerContext) -> Unit,
    ): Int {
        return this.addCountedObserver(1, function)
    }

    fun <T> addCountedObserver(
        remaining: Int,
        function: (Int, T, EventHandlerContext) -> Unit,
    ): Int {
        // nextId only grows, so it reaches RESET_ID only after Int overflow wraps it negative, and
        // it then restarts at 10000. Example: the first call returns 10000 and the next returns
        // 10001.
        if (nextId == RESET_ID) {
            nextId = MAX_EVENT + 1
        }
        val id = nextId
        nextId += 1
        val observer = OneShotEventObserver(id, function, remaining)
        val bucket = buckets.getOrPut(id) { EventBucket.create() }
        bucket.getObservers().add(observer)
        return id
    }

    /**
     * Calls fn(true) when eventId is sent, or fn(false) after timeout seconds if it was not. A
     * timeout of zero or less waits with no limit. A delivery sets done, so a later timeout does
     * nothing. A timeout that runs first removes the observer, so a later send does not reach it.
     */
    fun waitForEvent(eventId: Int, timeout: Int, fn: (Boolean) -> Unit) {
        // 如果该事件正在分发，直接回调成功
        if (!dispatchingEvents.contains(eventId)) {
            val function: (Int, Any?, EventHandlerContext) -> Unit = { id: Int, any: Any?, ctx: EventHandlerContext ->
                invokeWithTrue(fn, id, any, ctx)
            }
            val done = atomic(false)
            val callbackObserver = OnceCallbackObserver(function, done)
            callbackObserver.listen(eventId)
            this.addObservers(callbackObserver)
            if (timeout > 0) {
                TaskExecutor.schedule(timeout.toDuration(DurationUnit.SECONDS)) {
                    completeOnce(done, this, callbackObserver, fn)
                }
            }
        } else {
            fn(true)
        }
    }

    /**
     * Clears the mark that send sets. Until then, waitForEvent treats the event as already sent,
     * and canDispatch checks see it in the set.
     */
    fun endDispatch(vararg events: Int) {
        for (event in events) {
            dispatchingEvents.remove(event)
        }
    }

    fun post(fn: () -> Unit) {
        TaskExecutor.post(fn)
    }

    /**
     * An unknown id is logged and reported, and the target is still answered with an EventMeta
     * built from NO_EVENT. A handler that is busy with an earlier target, or whose canDispatch
     * check against the dispatching set fails, parks the target in its pending list.
     */
    fun call(message: EventTarget<*, *>) {
        if (!ready) {
            pendingMessages?.add(message)
            return
        }
        val handler = handlers[message.id]
        if (handler == null) {
            logger.error(tag = "privateCall") { unknownCallerMessage(message) }
            ErrorReporter.report(ErrorEvent("EventQueue=caller_not_found", message.toString()), false)
            message.respond(EventMeta(message.id, 0, NO_EVENT))
            return
        }
        if (handler.calling) {
            logger.warn(tag = "privateCall") { callingMessage(handler, message) }
            handler.pending.add(message)
            return
        }
        if (handler.canDispatch(dispatchingEvents)) {
            handler.handle(message, EventHandlerContext(this))
        } else {
            logger.info(tag = "privateCall") { notReadyMessage(handler, message) }
            handler.pending.add(message)
        }
    }

    /**
     * Routes a result back to the value handler with the same id. next is the target that dispatch
     * returns, and it runs now or is parked.
     */
    fun callback(message: EventMeta) {
        val handler = handlers[message.id]
        if (handler == null) {
            logger.error(tag = "privateCallback") { unknownCallbackMessage(message) }
            ErrorReporter.report(ErrorEvent("EventQueue=caller_not_found", message.toString()), false)
            return
        }
        // A key that differs from the handler's is broadcast, before dispatch runs, as a send of
        // that id with the new key as data.
        if (handler.key != message.key) {
            this.send(message.id, message.key)
        }
        val next = handler.dispatch(message, this)
        if (next != null) {
            if (handler.canDispatch(dispatchingEvents)) {
                handler.handle(next, EventHandlerContext(this))
            } else {
                handler.pending.add(next)
            }
        }
    }

    fun send(id: Int, data: Any?) {
        if (!ready) {
            pendingEvents?.add(Pair(id, data))
            return
        }
        // 标记事件正在分发
        if (id in MIN_EVENT..MAX_EVENT) {
            // Ids from 10000 up are never marked, so waitForEvent never returns early on them.
            dispatchingEvents.add(id)
        }
        val bucket = buckets[id]
        if (bucket != null) {
            val pair = Pair(id, data)

            // The index loop reads the size once at loop start and, through getOrNull, skips slots
            // that a callee removed, instead of failing on a list changed mid-loop.
            for (index in 0 until bucket.getReceivers().size) {
                val receiver = bucket.getReceivers().getOrNull(index) ?: continue
                if (receiver.canDispatch(dispatchingEvents)) {
                    receiver.handleAndDrain(pair, EventHandlerContext(this))
                } else {
                    logger.info(tag = "privateSend") { receiverNotReadyMessage(receiver, id) }
                    receiver.pending.add(pair)
                }
            }

            // Handlers subscribed to this id drain their parked work when they have some and
            // canDispatch passes with this id now marked.
            for (index in 0 until bucket.getHandlers().size) {
                val handler = bucket.getHandlers().getOrNull(index) ?: continue
                if (handler.hasPending() && handler.canDispatch(dispatchingEvents)) {
                    handler.drainPending(EventHandlerContext(this))
                }
            }

            // Observers run last, over a copy: one that removes itself or clears the bucket still
            // lets every observer of this send run.
            for (observer in bucket.getObservers().toList()) {
                observer.handle(id, data, EventHandlerContext(this))
            }
        }
    }
}
