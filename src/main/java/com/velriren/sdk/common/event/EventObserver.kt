/*
 * Wraps a callback that runs for each listened event id that an EventQueue sends to it. It catches
 * and reports any error, so one failing observer does not break the send loop.
 */
package com.velriren.sdk.common.event

import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.logger.Logger2

open class EventObserver<T>(
    val func: (Int, T, EventHandlerContext) -> Unit,
) {
    var events: MutableSet<Int> = mutableSetOf()

    fun getEventSet(): MutableSet<Int> = events

    /**
     * Adds ids and returns this for chaining. The queue reads this set only when the observer is
     * added, so ids listened to after addObservers do not subscribe it.
     */
    fun listen(vararg events: Int): EventObserver<T> {
        events.forEach { this.events.add(it) }
        return this
    }

    open fun handle(id: Int, data: Any?, context: EventHandlerContext) {
        // The cast is unchecked, so a wrong payload type surfaces only inside func, where the
        // catch below logs and reports it.
        @Suppress("UNCHECKED_CAST")
        val t = data as T
        try {
            func(id, t, context)
        } catch (e: Throwable) {
            logger.error(e) { exceptionMessage(id) }
            ErrorReporter.report(e, false)
        }
    }

    companion object {
        private val logger = Logger2(EventObserver::class)
        internal fun exceptionMessage(id: Int) = "handle exception,event=${ErrorReporter.eventName(id)}"
    }
}
