/*
 * Sends purchase transactions to a server for checking and acts on the replies. handleTransactions
 * files each transaction under its orderId in a TransactionQueue and passes on only those whose
 * queue was idle. doHandle registers a counted listener for one event per transaction, then
 * sendVerify posts each reply to it. When the last reply arrives, the combined flags choose the
 * code posted to the caller. The same step then starts or finishes the retry executor. Every 30
 * seconds, retry takes the head of each idle queue and runs doHandle again, so a failed check
 * stays queued until a reply is accepted.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.init.ConfigManager
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.init.PopupManager
import com.velriren.sdk.business.init.model.ChargeType
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.RetryExecutor
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.RequestContext
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.JsonUtils

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ChargeProcessor(private val manager: ChargeManager) {
    companion object {
        private val LOGGER = Logger2(ChargeProcessor::class)

        /**
         * Posts exactly one Pair to listener i for each call: the parsed result, or null on any
         * transport or parse error. That one post per transaction is what lets doHandle's counted
         * listener reach its final call.
         */
        fun sendVerify(path: String, tran: PlatformTransaction, products: ProductRegistry, uid: String, i: Int) {
            val req = HttpRequest("POST", "")
            val ctx = RequestContext(SdkCore.session.token.value, SdkCore.buildUrl(tran.baseUrl, ""))
            LOGGER.log { "request,tran=${tran.orderId}" }
            ChargeApi.request(path, ctx, req, tran.buildParams(products), 1) { error, resp, bucket ->
                if (error != null) {
                    EventBus.post(i, Pair(tran, null))
                    return@request
                }
                try {
                    val content = resp!!.json.value!!
                    val data = JsonUtils.getObject(content, "content")
                        ?: throw Exception("content empty")
                    val dataStr = JsonUtils.getString(data, "data")
                        ?: throw Exception("content[data] empty")
                    val response = ChargeApi.parseData(dataStr)
                    // data splits into at least productType, status and time, then optional
                    // duration, review flag and version; e.g. "1,2,T" gives productType 1, status
                    // 2, time T.
                    if (response.size < 3) throw Exception("content[data] invalid,$dataStr")
                    val productType = response[0].toIntOrNull()
                        ?: throw Exception("content[data]productType invalid,$dataStr")
                    val status = response[1].toIntOrNull()
                        ?: throw Exception("content[data]status invalid,$dataStr")
                    val time = response[2]
                    // The time field must match the "time" entry in the bucket handed back with
                    // the reply, or the whole reply counts as a failure.
                    if (time != bucket["time"]) throw Exception("content[data]time invalid,$dataStr")

                    val r = ChargeResult(
                        uid = uid,
                        notifyUrlFlag = JsonUtils.getBoolean(data, "has_notify_url") ?: false,
                        status = status,
                        ext = JsonUtils.getString(data, "ext"),
                        orderSn = JsonUtils.getString(data, "order_sn").let { if (it.isNullOrEmpty()) "SP_" + tran.orderId else it },
                        productType = productType,
                        duration = if (response.size > 3) response[3].toLongOrNull() else null,
                        reviewFlag = if (response.size > 4) response[4] == "1" else false,
                        version = if (response.size > 5) response[5] else "",
                        productId = JsonUtils.getString(data, "product_id")
                    )
                    EventBus.post(i, Pair(tran, r))
                } catch (e: Throwable) {
                    // The error is tagged with the path, e.g. "/sdk/api/response/100_error", and
                    // null is still posted so the batch can finish.
                    ErrorReporter.report(CommonUtils.wrap(e, "$path" + "_error"))
                    EventBus.post(i, Pair(tran, null))
                }
            }
        }
    }

    /**
     * Runs retry() every 30 seconds on the main executor, the event queue's thread.
     */
    private val retryExecutor = RetryExecutor(
        interval = 30.0.toDuration(DurationUnit.SECONDS),
        executor = TaskExecutor.Default,
        task = {retry()}
    )

    /**
     * Maps each orderId to its queue. doHandle removes an entry once its queue is emptied by an
     * accepted reply.
     */
    private val transactionsByKey = mutableMapOf<String, TransactionQueue>()

    /**
     * Only a popup event with code 1 sends the analytics event and loads the charge image.
     */
    fun requestPayPopup() {
        PopupManager.send(ChargeType.CHARGE) { event ->
            if (event.code == 1) {
                Velriren_SDK.pushEvent("popup", mapOf("type" to "pay"))
                BusinessUtil.loadAndChargeImage(event.url, event.jump, ChargeType.CHARGE)
            }
            Unit
        }
    }

    /**
     * Returns 1 when every queue is busy or the map is empty, and null after starting a batch.
     * takeNext marks each chosen queue pending, so one queue gives at most one transaction per
     * round.
     */
    fun retry(): Int? {
        val trans = mutableListOf<PlatformTransaction>()
        transactionsByKey.forEach { (_, queue) ->
            queue.takeNext()?.let { trans.add(it) }
        }
        if (trans.isEmpty()) return 1
        LOGGER.log { "retry,trans=${trans.size}" }
        doHandle(trans, null, true)
        return null
    }

    /**
     * With callEvent null, no result is reported; queued transactions are still checked.
     */
    fun handleTransactions(
        transactions: List<PlatformTransaction>,
        callEvent: Int?
    ) {
        val nonPending = mutableListOf<PlatformTransaction>()
        transactions.forEach {
            // Transactions with the same orderId share one queue, so only one check per order runs
            // at a time.
            val queue = transactionsByKey.getOrPut(it.orderId) { TransactionQueue() }
            if (queue.enqueue(it)) {
                nonPending.add(it)
            }
        }
        // If every order already has a check running, the caller gets ChargeNotifyDelay at once.
        // The new transactions wait in their queues for retry.
        if (nonPending.isEmpty()) {
            if (callEvent != null) {
                EventBus.post(callEvent, 0, ResultCode.ChargeNotifyDelay.ordinal)
            }
            return
        }
        doHandle(nonPending, callEvent, false)
    }

    fun doHandle(
        transactions: List<PlatformTransaction>,
        callEvent: Int?,
        isRetry: Boolean
    ) {
        LOGGER.log { "doHandle,response,trans=${transactions.size}" }
        // Bit flags for the batch: 1 = no usable reply, 2 = reply rejected, 4 = reply accepted.
        // Example: one null reply and one accepted gives 5, which reports Success.
        var result = 0
        // Registered before any request goes out, because each reply is posted to the id it
        // returns. The listener handles transactions.size events, and its final call is seen here
        // as listenerId_ == -1.
        val listenerId = EventBus.getEventQueue()
            .addCountedObserver<Pair<PlatformTransaction, ChargeResult?>>(transactions.size) { listenerId_, arg, _ ->
                val tran = arg.first as PlatformTransaction
                LOGGER.log { "doHandle,response,tran=${tran.orderId}" }
                val r = arg.second as ChargeResult?
                val toQueue = transactionsByKey[tran.orderId]
                // On failure the transaction stays at the head of its queue. Clearing pending lets
                // the next retry pick it up.
                if (r == null) {
                    result = result or 1
                    toQueue?.setPending(false)
                } else {
                    // An accepted reply removes the queue head, and the map entry is dropped once
                    // that queue is empty.
                    if (toQueue?.removeHead(tran) == true) {
                        transactionsByKey.remove(tran.orderId)
                    }
                    result = result or if (processResult(tran, r)) 4 else 2
                }
                if (listenerId_ == -1) {
                    LOGGER.log { "doHandle,done,callEvent=$callEvent" }
                    if (callEvent != null) {
                        // Success outranks delay, and delay outranks invalid. So a single accepted
                        // reply makes the whole batch report Success.
                        when {
                            (result and 4) > 0 -> {
                                EventBus.post(callEvent, 1, ResultCode.Success.ordinal)
                                if (ConfigManager.getConfig("pay_popup") == "1") {
                                    requestPayPopup()
                                }
                                // The counter grows only if the key was already stored. A review
                                // is asked for when it reaches 1 or 3, e.g. stored 0 becomes 1 and
                                // triggers a review.
                                val configReview = ConfigManager.getConfig("review_after_f_pay") == "1"
                                if (configReview) {
                                    StorageManager.instance()!!.let {
                                        if (it.contains("review_after_f_pay_count")) {
                                            val rtC = StorageManager.instance()!!.getInt("review_after_f_pay_count") + 1
                                            StorageManager.instance()!!.putInt("review_after_f_pay_count", rtC)
                                            if (rtC == 1 || rtC == 3) {
                                                Velriren_SDK.requestReview()
                                            }
                                        }
                                    }
                                }
                            }
                            (result and 1) > 0 -> {
                                // No accepted reply but at least one missing reply: the caller is
                                // told the charge notice is delayed.
                                EventBus.post(callEvent, 0, ResultCode.ChargeNotifyDelay.ordinal)
                            }
                            else -> {
                                // Every reply came back but none was accepted.
                                EventBus.post(callEvent, 0, ResultCode.ChargeTransactionInvalid.ordinal)
                            }
                        }
                    }
                    // Retry batches call finish(2), and new batches call start(true).
                    if (isRetry) {
                        retryExecutor.finish(2)
                    } else {
                        retryExecutor.start(true)
                    }
                }
                Unit
            }

        // With no user id, each transaction gets a null reply. This still completes the counted
        // listener and clears each queue's pending flag.
        val uid = SdkCore.loginRecorder.userId.value
        if (uid.isNullOrEmpty()) {
            ErrorReporter.report(ErrorEvent("ChargeVerify_empty_uid"))
            transactions.forEach {
                EventBus.post(listenerId, Pair(it, null))
            }
        } else {
            transactions.forEach {
                sendVerify(
                    path = "/sdk/api/response/100",
                    tran = it,
                    products = manager.products,
                    uid, i = listenerId
                )
            }
        }
    }

    /**
     * Returns true when the reply counts as a finished purchase. With a notify url, only status 1
     * succeeds and goes to the result handler with true. Without one, status 2 goes to the
     * handler, status 1 counts as already notified, and anything else fails. Every branch except
     * no-url status 2 calls commit(false).
     */
    fun processResult(tran: PlatformTransaction, r: ChargeResult): Boolean {
        LOGGER.log { "doHandleResult,tran=$tran,result=$r" }
        tran.applyResult(r)
        // Product quantity is set from the reply's productType before the status is checked, so it
        // is set even for rejected replies.
        manager.products.setQuantity(tran.productId, r.productType)
        if (r.notifyUrlFlag) {
            tran.commit(false)
            // result has a notify url
            when (r.status) {
                1 -> { // success
                    manager.resultHandler().handle(tran, r, true)
                    return true
                }
                else -> { // fail
                    ErrorReporter.report(
                        ErrorEvent(
                            code = "ChargeVerify_invalid_tran",
                            msg = "tran=${tran.orderId},product=${tran.productId}"
                        )
                    )
                    return false
                }
            }
        } else {
            // result has no notify url
            when (r.status) {
                2 -> {
                    manager.resultHandler().handle(tran, r)
                    return true
                }
                1 -> {
                    tran.commit(false)
                    ErrorReporter.report(
                        ErrorEvent(
                            code = "ChargeVerify_notified",
                            msg = "tran=${tran.orderId},product=${tran.productId},order=${r.orderSn}"
                        )
                    )
                    return true
                }
                else -> {
                    tran.commit(false)
                    ErrorReporter.report(
                        ErrorEvent(
                            code = "ChargeVerify_invalid_tran",
                            msg = "tran=${tran.orderId},product=${tran.productId}"
                        )
                    )
                    return false
                }
            }
        }
    }
}
