/*
 * An event handler that takes raw (id, payload) pairs from EventQueue.send, running its callback
 * on each pair and then on every pair parked in pending.
 */
package com.velriren.sdk.common.event

import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.logger.Logger2

open class EventReceiver<T>(
    id: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
) : EventHandler<Any?, T>(id, func) {
    /**
     * Catches any Throwable per pair, so a failing event is logged and reported and the rest still
     * run.
     */
    open fun handlePair(data: Pair<Int, Any?>, context: EventHandlerContext) {
        try {
            @Suppress("UNCHECKED_CAST")
            val t = data.second as T
            func(data.first, t, context)
        } catch (e: Throwable) {
            logger.error(e) { describeFailure(data) }
            ErrorReporter.report(e, false)
        }
    }

    /**
     * Handles data first, then every parked pair in order, then empties pending. Example: with
     * pending [a, b] and data c, the order is c, a, b.
     */
    open fun handleAndDrain(data: Pair<Int, Any?>, context: EventHandlerContext) {
        handlePair(data, context)
        if (pending.isNotEmpty()) {
            pending.forEach {
                @Suppress("UNCHECKED_CAST")
                handlePair(it as Pair<Int, Any?>, context)
            }
            pending.clear()
        }
    }

    /**
     * Takes the oldest parked pair and passes it to handleAndDrain, which runs the rest, so
     * pending must not be empty here.
     */
    override fun drainPending(context: EventHandlerContext) {
        @Suppress("UNCHECKED_CAST")
        val data = pending.removeFirst() as Pair<Int, Any?>
        handleAndDrain(data, context)
    }

    override fun handleAny(data: Any?, context: EventHandlerContext) {
        @Suppress("UNCHECKED_CAST")
        handleAndDrain(data as Pair<Int, Any?>, context)
    }

    companion object {
        private val logger = Logger2(EventReceiver::class)
        internal fun describeFailure(pair: Pair<*, *>) = "doHandle exception,event=${ErrorReporter.eventName((pair.first as Number).toInt())}"
    }
}
