/*
 * Gives the SDK one entry point to the single EventQueue. Each overload wraps its work in a lambda
 * and posts it to the queue's thread, where the matching send, call or callback runs.
 */
package com.velriren.sdk.common.event

/**
 * The SDK's one EventQueue. Every post hops to the queue's thread (EventQueue.post), so the queue
 * is only touched there. The argument shape picks the queue operation:
 * - post(id[, data][, sticky]): send, a broadcast to the id's receivers, handlers and observers;
 * - post(id[, data], fn): call, answered later through fn(code, text, data);
 * - post(id, code, resultCode[, data]): callback, the reply to the call id is handling.
 */
object EventBus {
    private val eventQueue = EventQueue()

    fun getEventQueue(): EventQueue = eventQueue

    /** Registers managers, then replays what was posted before. */
    fun start(vararg managers: EventManager) {
        // Registration also goes through the queue, so it runs on the queue's thread like every
        // other operation.
        eventQueue.post { eventQueue.start(*managers) }
    }

    /**
     * sticky needs no state of its own: every id in 0..9999 stays marked as dispatching after a
     * send until EventQueue.endDispatch.
     */
    @Suppress("UNUSED_PARAMETER")
    fun post(id: Int, data: Any? = null, sticky: Boolean = false) {
        eventQueue.post { eventQueue.send(id, data) }
    }

    /**
     * Each call is wrapped in an EventTarget, which carries fn until the handler's reply reaches
     * it.
     */
    fun <T> post(id: Int, data: Any?, fn: (Int, String, T) -> Unit) {
        eventQueue.post { eventQueue.call(EventTarget(id, data, fn)) }
    }

    fun <T> post(id: Int, fn: (Int, String, T) -> Unit) {
        post(id, null, fn)
    }

    /** For lambdas with untyped parameters, whose data type can't be inferred. */
    @JvmName("postAny")
    fun post(id: Int, data: Any?, fn: (Int, String, Any?) -> Unit) {
        post<Any?>(id, data, fn)
    }

    /**
     * JvmName is needed because this overload and the generic one erase to the same JVM signature;
     * the same holds for the three-argument pair above.
     */
    @JvmName("postAny")
    fun post(id: Int, fn: (Int, String, Any?) -> Unit) {
        post<Any?>(id, null, fn)
    }

    /**
     * Int arguments pick this overload: post(id, 1, ResultCode.Success.ordinal) is a reply, while
     * post(id, false, fn) is a call and post(id, data) a send.
     */
    fun post(id: Int, code: Int, resultCode: Int, data: Any? = null) {
        eventQueue.post { eventQueue.callback(EventMeta(id, code, resultCode, data)) }
    }
}

/**
 * Does the same as the reply form of EventBus.post, as a top-level function.
 */
fun sendResult(id: Int, code: Int, resultCode: Int, data: Any?) = EventBus.post(id, code, resultCode, data)
