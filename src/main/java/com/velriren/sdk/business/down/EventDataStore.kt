/*
 * Holds the newest data for one event and offers it, one item at a time, to acceptData on a queue
 * shared by all stores. store saves "version,data" and sets current. A queued syncPending then
 * moves current to pending and either drops it, settles it at once, or leaves it pending until
 * flushPending. Settling saves the version as synced and removes the saved data. All state changes
 * happen under the instance lock.
 */
package com.velriren.sdk.business.down

import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.storage.StorageManager
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class EventDataStore(val eventName: String) {
    /**
     * Read from storage on first access; null until a version has been settled.
     */
    val syncedVersion: AtomicRef<String?> by lazy {
        atomic(StorageProvider.getStorage(StorageManager).getString(StorageKeys.downVersionKey(eventName)))
    }

    private var current: Pair<String, String>? = null
    private var pending: Pair<String, String>? = null

    abstract fun acceptData(data: String): Boolean

    open fun loadFromStorage() {
        synchronized(this) {
            // Data already in memory is newer than the saved copy, so it is kept.
            if (current != null) return
            val raw = StorageManager.instance()!!.getString(StorageKeys.downKey(eventName))
            if (raw.isNullOrEmpty()) return
            // Split at the first comma only, so commas inside the data survive.
            val parts = raw.split(',', limit = 2)
            if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return
            current = Pair(parts[0], parts[1])
            if (pending == null) scheduleFlush()
        }
    }

    fun store(version: String, data: String) {
        synchronized(this) {
            StorageManager.instance().putString(StorageKeys.downKey(eventName), "$version,$data")
            current = Pair(version, data)
            if (pending == null) scheduleFlush()
        }
    }

    fun flushPending(retryIfBlocked: Boolean) {
        synchronized(this) {
            pending?.let { item ->
                if (retryIfBlocked && current == null) {
                    current = item
                    pending = null
                    scheduleFlush()
                    return
                }
                StorageManager.instance()!!.putString(StorageKeys.downVersionKey(eventName), item.first)
                syncedVersion.value = item.first
                pending = null
            }
            if (current == null) {
                StorageManager.instance()!!.remove(StorageKeys.downKey(eventName))
            } else {
                scheduleFlush()
            }
        }
    }

    private fun scheduleFlush() {
        executor.post { syncPending() }
    }

    private fun syncPending() {
        synchronized(this) {
            if (pending == null) {
                // One item in flight at a time: while pending is set, new stores wait in current.
                // An earlier flush may already have taken and settled current.
                pending = current ?: return
                current = null
                val cur = syncedVersion.value
                val pen = pending!!
                // Data whose version is not newer than the synced one is dropped
                if (cur != null && cur.compareTo(pen.first) >= 0) {
                    pending = null
                    StorageManager.instance()!!.remove(StorageKeys.downKey(eventName))
                } else if (!acceptData(pen.second)) {
                    StorageManager.instance()!!.putString(StorageKeys.downVersionKey(eventName), pending!!.first)
                    syncedVersion.value = pending!!.first
                    pending = null
                    StorageManager.instance()!!.remove(StorageKeys.downKey(eventName))
                }
            }
        }
    }

    private companion object {
        val executor: TaskExecutor by lazy {
            TaskExecutor.createQueue()
        }
    }
}
