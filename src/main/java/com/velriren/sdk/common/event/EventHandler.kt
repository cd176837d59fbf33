/*
 * Base class of the queue's handlers. It keeps the ids a handler waits for, and the work held back
 * until all of them are being dispatched. Subclasses decide how pending work runs.
 */
package com.velriren.sdk.common.event

import com.velriren.sdk.common.ErrorReporter

/**
 * One handler of event id. It runs only while every id it listens to is being dispatched; until
 * then its work waits in pending (D: EventTarget for calls, Pair(id, data) for receivers).
 */
abstract class EventHandler<D, T>(
    val id: Int,
    protected val func: (Int, T, EventHandlerContext) -> Unit,
) {
    /** Set by EventQueue.register, for logs. */
    var name: String? = null
    var events: MutableSet<Int>? = null
    val pending: MutableList<D> = mutableListOf()

    /**
     * Adds to the set, which is created on first use, so chained listen calls add up; returning
     * this allows chaining inside handler lists.
     */
    fun listen(vararg ids: Int): EventHandler<D, T> {
        (events ?: mutableSetOf<Int>().also { events = it }).addAll(ids.toList())
        return this
    }

    /**
     * A handler with no listen is always ready; with listen(A, B), dispatching {A} gives false and
     * {A, B} gives true.
     */
    fun canDispatch(dispatching: Set<Int>): Boolean = events?.all { it in dispatching } ?: true

    fun hasPending(): Boolean = pending.isNotEmpty()

    abstract fun drainPending(context: EventHandlerContext)

    abstract fun handleAny(data: D, context: EventHandlerContext)

    fun describe(): String = "$name,${ErrorReporter.eventName(id)},listen=$events"
}
