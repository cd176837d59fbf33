/*
 * Supplies handlers and optional observers to EventQueue.attachManager, then receives onAttach.
 */
package com.velriren.sdk.common.event

interface EventManager {
    fun getHandlers(): List<EventHandler<*, *>>

    fun getObservers(): List<EventObserver<*>> = emptyList()

    fun onAttach(queue: EventQueue) {}
}
