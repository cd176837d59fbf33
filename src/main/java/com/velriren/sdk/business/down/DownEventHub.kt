/*
 * Routes down-event data to one store per event name. Data pushed to the app arrives through
 * dispatchData and is stored on the background pool. Data pulled by scheduleFlushAll is stored on
 * the callback's thread; before pulling, that method restores each store's saved data and then
 * sends every synced version. Each received item is tracked as a "down" event before it is stored,
 * and names with no store are ignored.
 */
package com.velriren.sdk.business.down

import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger3

object DownEventHub {
    /**
     * Built on first use and keyed by eventName; if two stores share a name, associateBy keeps the
     * last one.
     */
    val handlers: Map<String, EventDataStore> by lazy {
        mutableListOf<EventDataStore>(
            SegmentEventStore()
        ).also { EventListValidator.validateEvents(it) }
            .associateBy { it.eventName }
    }

    @JvmStatic
    fun onTokenReady(token: String) {
        Logger3.log { "DownEvent new token=$token" }
        EventBus.post(EventType.FAIDReady.ordinal, Pair(2, token), true)
    }

    @JvmStatic
    fun onDataReceived(e: String, v: String, d: String, localReceived: Boolean = true) {
        Logger3.log { "DownEvent::handleData event=$e,data=$d" }
        SdkCore.pushManager.value.trackEvent("down", mapOf("e" to e, "d" to d))
        if (localReceived) {
            handlers[e]?.store(v, d)
        }
        else {
            TaskExecutor.Pools.background.execute {
                handlers[e]?.store(v, d)
            }
        }
    }

    @JvmStatic
    fun flushEvent(e: String, retryIfBlocked: Boolean) {
        handlers[e]?.flushPending(retryIfBlocked)
    }

    @JvmStatic
    fun scheduleFlushAll() {
        TaskExecutor.Pools.background.execute {
            handlers.values.forEach { it.loadFromStorage() }
            // The server answers the data of each event it holds in another version than the
            // synced one; that data is received here like data pushed to the app.
            DownEventUploader().uploadEvents(handlers.mapValues { it.value.syncedVersion.value.orEmpty() }) { result ->
                result?.forEach { (e, vd) -> onDataReceived(e, vd.first, vd.second) }
            }
        }
    }

    @JvmStatic
    fun dispatchData(data: Map<String, String>) {
        // If any of _e, _d or _v is missing, the message is dropped.
        val e = data["_e"] ?: return
        val d = data["_d"] ?: return
        val v = data["_v"] ?: return
        onDataReceived(e, v, d, false)
    }
}
