/*
 * Runs calls one at a time. handle marks the handler busy and remembers the call. dispatch answers
 * that call and hands back the next waiting one. drainPending starts a waiting call only while
 * none is busy.
 */
package com.velriren.sdk.common.event

import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.logger.Logger2

/**
 * The one handler of a called id. It answers one call at a time: a reply (EventQueue.callback)
 * goes to the call it is handling, then the next queued call runs. A reply whose code differs
 * from key is also broadcast under the id.
 */
open class ValueEventHandler<T>(
    id: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    val key: Int? = null,
) : EventHandler<EventTarget<*, *>, T>(id, func) {
    var calling = false
    private var target: EventTarget<*, *>? = null

    open fun handle(data: EventTarget<*, *>, context: EventHandlerContext) {
        calling = true
        target = data
        // A throw from func is logged and reported; calling stays true, so the handler stays busy
        // until a reply comes through dispatch.
        try {
            @Suppress("UNCHECKED_CAST")
            func(data.id, data.data as T, context)
        } catch (e: Throwable) {
            logger.error(e) { EventObserver.exceptionMessage(data.id) }
            ErrorReporter.report(e, false)
        }
    }

    /**
     * Answers the call being handled with message and returns the next queued call, if any.
     */
    open fun dispatch(message: EventMeta, eventQueue: EventQueue): EventTarget<*, *>? {
        val current = target
        target = null
        calling = false
        current?.respond(message)
        // The next call is removed from pending and returned, not run here; with two calls
        // pending, the first is returned and one stays.
        return if (pending.isEmpty()) null else pending.removeAt(0)
    }

    override fun drainPending(context: EventHandlerContext) {
        // A busy handler leaves pending alone, and its next call is handed out by dispatch when
        // the reply comes.
        if (!calling) {
            handle(pending.removeAt(0), context)
        }
    }

    override fun handleAny(data: EventTarget<*, *>, context: EventHandlerContext) {
        handle(data, context)
    }

    companion object {
        private val logger = Logger2(ValueEventHandler::class)
    }
}
