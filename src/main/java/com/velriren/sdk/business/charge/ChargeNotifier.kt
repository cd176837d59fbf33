/*
 * Delivers completed charge results to the host app's direct callback and reports handled orders
 * to the server. handle decides whether a transaction is delivered. A pending transaction is
 * dropped if its order is already in the notify record, while a finished one is checked against a
 * locally stored version and then serialized per user and product through PendingGroup.
 * onOrderDone commits the delivered transaction and hands the next queued one back to handle.
 * Unless the order starts with "SP_", it also records the order and posts modNotify.
 * NotifyScheduler re-sends unsent records through a RetryExecutor once startRetry is called.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.Velriren_DataCharge
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.RetryExecutor
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

internal class ChargeNotifier( private val manager: ChargeManager) {
    
    /**
     * Transactions already passed to the callback, keyed by order serial, waiting for onOrderDone
     * to commit them.
     */
    private val transByOrder = mutableMapOf<String, PlatformTransaction>()
    
    /**
     * One PendingGroup per user and product key joined with "^", so only the group's head is
     * delivered at a time.
     */
    private val groups = mutableMapOf<String, PendingGroup>()
    
    private val retrier = NotifyScheduler(
        manager.workQueue.value,
        manager.provider.createNotifyStore()
    )
    
    fun startRetry() {
        logger.debug { "startNotifyServer" }
        retrier.start()
    }
    
    fun onOrderDone(orderSn: String) {
        // When the SDK is disabled, nothing is committed, advanced or reported.
        if (SdkCore.isDisabled()) return
        
        transByOrder.remove(orderSn)?.let { trans ->
            trans.commit(true)
            // Only finished transactions belong to a group; poll commits the lower-version waiters
            // and returns the next candidate, and the group is removed when there is none.
            if (!trans.isPending) {
                val key = "${trans.key}^${trans.productId}"
                val next = groups[key]?.poll()
                if (next == null) {
                    groups.remove(key)
                } else {
                    // The next transaction re-enters handle on a posted task; the stored-version
                    // check still runs, and offer then accepts it because poll made it the head.
                    TaskExecutor.post { handle(next.first, next.second) }
                }
            }
        }
        // Orders whose serial begins with "SP_" are never reported to the server.
        if (!orderSn.startsWith("SP_")) {
            retrier.scheduleNotify(orderSn)
        }
    }
    
    /**
     * forceDirect skips every check and delivers at once, without registering the transaction in
     * transByOrder, so onOrderDone will not commit it.
     */
    fun handle(tran: PlatformTransaction, result: ChargeResult, forceDirect: Boolean = false) {
        if (forceDirect) {
            process(tran, result)
            return
        }
        val uid = result.uid
        // The observer fires once with the value posted from the work queue below: null stops
        // delivery, an empty string means there is no stored version, and anything else is the
        // stored version.
        val identifier = EventBus.getEventQueue().addCountedObserver<String?>(1) { _, data, _ ->
            if (data == null) return@addCountedObserver
            if (!tran.isPending) {
                if (tran.isSucceeded) {
                    // Versions are compared as strings: a stored "3" against version "2" commits
                    // the transaction as already handled without a callback, and an empty version
                    // always proceeds.
                    val currVer = tran.version
                    Logger3.debug { "handle - tran:$tran, data:$data, version:$currVer" }
                    // 本地记录的版本不低于本次交易版本时不再处理
                    if (currVer.isNotEmpty() && data >= currVer) {
                        tran.commit(false)
                        return@addCountedObserver
                    }
                }
                // offer returns false when another transaction is already head, leaving this one
                // for a later poll.
                val key = "$uid^${tran.productId}"
                val pending = groups.getOrPut(key) { PendingGroup() }
                // 本次充值订单队列是否已经等待处理
                if (!pending.offer(tran, result)) {
                    return@addCountedObserver
                }
            }
            // 可以直接回调上层
            transByOrder[result.orderSn] = tran
            // Registering in transByOrder before the callback lets onOrderDone commit this
            // transaction and advance its group.
            process(tran, result)
        }
        manager.workQueue.value.execute {
            if (tran.isPending) {
                // A pending order already in the notify record has been reported before, so it is
                // committed and logged, and null is posted to stop delivery.
                retrier.record.exists(result.orderSn) {
                    if (it) {
                        tran.commit(false)
                        ErrorReporter.report(ErrorEvent("ChargeVerify_client_notified", "order=${result.orderSn}"))
                        EventBus.post(identifier, null)
                    } else {
                        EventBus.post(identifier, "")
                    }
                }
            } else {
                // The stored string for this user and product is compared as a version; a missing
                // value reads as empty.
                val key = StorageKeys.filterKey(uid, tran.productId)
                val data = StorageManager.instance()!!.getString(key).orEmpty() //读本地是否充值成功
                EventBus.post(identifier, data)
            }
        }
    }
    
    private fun process(trans: PlatformTransaction, result: ChargeResult) {
        // Falls back to the transaction's productId, an empty ext and a duration of 0; with
        // skipDirect set, nothing is posted, and the callback may also be absent.
        val info = Velriren_DataCharge (
            result.orderSn,
            result.ext ?: "",
            result.productId ?: trans.productId,
            result.productType,
            result.reviewFlag,
            result.duration ?: 0L
        )
        logger.debug { "directNotify - ${SdkCore.config.sdkKey()} - $info" }
        if (SdkCore.config.skipDirect) return
        TaskExecutor.post {
            // 回调上层处理
            SdkCore.directCallback.value?.invoke(
                1, AppConfigLoader.localize(ResultCode.Success), info
            )
        }
    }
    
    
    /**
     * head is being delivered. Lower or equal versions wait and are committed at the next poll.
     * Higher ones wait for the round after, and the highest becomes candidate, the next head.
     */
    private class PendingGroup {
        var head: PlatformTransaction? = null
        var candidate: Pair<PlatformTransaction, ChargeResult>? = null
        var waiting = mutableMapOf<String, PlatformTransaction>()
        var nextWaiting = mutableMapOf<String, PlatformTransaction>()
        
        fun offer(tran: PlatformTransaction, result: ChargeResult): Boolean {
            // The first offer, or a re-offer of the current head as after poll, is delivered at
            // once.
            if (head == null || head === tran) {
                head = tran
                return true
            }
            val currentVer = tran.version
            val headVer = head!!.version
            
            // With head "5", offering "4" puts it in waiting for the next poll; offering "7" then
            // "6" puts both in nextWaiting, and "7" stays candidate because only a higher or empty
            // version replaces it.
            if (currentVer.isNotEmpty() && headVer >= currentVer) {
                waiting[tran.orderId] = tran
                return false
            }
            
            nextWaiting[tran.orderId] = tran
            val next = candidate
            if (next == null) {
                candidate = tran to result
            } else {
                val higherVer = next.first.version
                if (currentVer.isEmpty() || higherVer < currentVer) {
                    candidate = tran to result
                }
            }
            return false
        }
        
        fun poll(): Pair<PlatformTransaction, ChargeResult>? {
            for ((_, tran) in waiting) {
                tran.commit(false)
            }
            // Without a candidate, the maps and head are left unchanged and the caller drops the
            // group.
            val next = candidate ?: return null
            candidate = null
            head = next.first
            // The new head is committed when its own order is done, not at the next poll.
            nextWaiting.remove(next.first.orderId)
            waiting = nextWaiting
            nextWaiting = mutableMapOf()
            return next
        }
    }
    
    
    private class NotifyScheduler(workQueue: TaskExecutor, val record: NotifyRecordStore) {
        private val timer = RetryExecutor(10.0.seconds, workQueue, ::retry)
        
        /**
         * A null result finishes the timer with 2 and an empty list with 1; otherwise the orders
         * are sent. The return value is always null, since rounds end through finish.
         */
        private fun retry(): Int? {
            record.queryUnsent { orders -> 
                when {
                    orders == null -> timer.finish(2)
                    orders.isEmpty() -> timer.finish(1)
                    else -> sendNotifies(orders, fromStaleQuery = true)
                }
            }
            return null
        }
        
        fun start() {
            timer.start()
        }
        
        fun scheduleNotify(orderSn: String) {
            // The insert outcome is ignored, so the request is sent even when the order was
            // already recorded.
            record.add(orderSn) { _ ->
                sendNotifies(listOf(orderSn), false)
            }
        }
        
        private fun sendNotifies(orders: List<String>, fromStaleQuery: Boolean) {
            // Counts outstanding replies so that only the last one ends the round; with two
            // orders, the second reply to arrive sees 0.
            val remaining = atomic(orders.size)
            
            for (orderSn in orders) {
                val request = HttpRequest("POST", SdkCore.buildUrl(orderSn, "/sdk/api/modNotify"))
                ChargeApi.request(request, mapOf("order_sn" to orderSn), 4) { error, _, params -> 
                    val isLast = remaining.decrementAndGet() == 0
                    
                    // After the last reply, a round from the retry query finishes the timer, while
                    // a fresh notify calls start(true).
                    val onRoundComplete: () -> Unit = {
                        if (isLast) {
                            if (fromStaleQuery) {
                                timer.finish(2)
                            } else {
                                timer.start(true)
                            }
                        }
                    }
                    
                    when (error) {
                        null -> {
                            // Only successful requests are marked sent, and the round ends after
                            // that write; failed orders stay unsent for the retry query.
                            val orderId = params["order_sn"] as String
                            record.markSent(orderId) { _ ->
                                 onRoundComplete()
                            }
                        }
                        else -> onRoundComplete()
                    }
                }
            }
        }
    }
    
    companion object {
        private val logger = Logger2(ChargeNotifier::class)
    }
}
