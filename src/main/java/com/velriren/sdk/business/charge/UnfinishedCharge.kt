/*
 * Looks up charges the server still lists as unfinished and publishes them as transactions on the
 * event bus. start arms a loop at most once. In that loop doStart posts a ChargeUnfinish request,
 * and its callback republishes any loaded list as ChargeTransactions and schedules the next
 * doStart 30 seconds later. queryUnfinish posts to the unfinish endpoint and routes the reply
 * through an observer registered with a count of 1. There handleUnfinishResponse validates the
 * reply and onUnfinishResult turns the time-prefixed orderSn/product pairs into
 * UnfinishedPlatformTransaction objects.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class UnfinishedCharge {

    companion object {
        /**
         * Shared by all callers; start sets it once and nothing here resets it, so later start
         * calls do nothing.
         */
        private val started = atomic(false)

        /**
         * In test mode a successful charge is reported directly and the unfinished-order lookup is
         * skipped.
         */
        fun checkUnfinish(orderSn: String) {
            val useTest = SdkCore.config.chargeTestMode
            if (useTest) {
                EventBus.post(EventType.Charge.ordinal, 1, ResultCode.Success.ordinal)
                return
            }
            EventBus.post(EventType.ChargeUnfinish.ordinal, orderSn, ::onChargeEvent)
        }

        /**
         * A null list skips the publish, but the next run is still scheduled, so a failed load
         * does not end the loop.
         */
        private fun onTransactionsLoaded(type: Int, unused: String, list: List<PlatformTransaction>?) {
            if (list != null) {
                EventBus.post(EventType.ChargeTransactions.ordinal, ChargeManager.TransactionsPayload(type = null, transactions = list, autoLoop = true))
            }
            TaskExecutor.schedule(30.0.toDuration(DurationUnit.SECONDS), ::doStart)
        }

        /**
         * Type 0 reports the charge as pending and calls start after 30 seconds, which only runs
         * doStart if the loop is not armed yet. Any other type needs a non-null list, which is
         * forwarded tagged with the Charge event type.
         */
        private fun onChargeEvent(type: Int, unused: String, list: List<PlatformTransaction>?) {
            when (type) {
                0 -> {
                    TaskExecutor.schedule(30.0.toDuration(DurationUnit.SECONDS), ::start)
                    EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionPending.ordinal)
                }
                else -> {
                    EventBus.post(EventType.ChargeTransactions.ordinal, ChargeManager.TransactionsPayload(type = EventType.Charge.ordinal, transactions = list!!, autoLoop = true))
                }
            }
        }

        fun start() {
            if (started.compareAndSet(false, true)) {
                doStart()
            }
        }

        private fun doStart() {
            EventBus.post(EventType.ChargeUnfinish.ordinal, null, ::onTransactionsLoaded)
        }

        private fun describeOrder(orderSn: String, product: String): String {
            return "HandlerUnfinish orderSn=$orderSn, product=$product"
        }

        /**
         * Every failure path posts null to the same eventType, so the observer gets an answer
         * either way. The reply must decode to an odd-length list whose first element equals the
         * request's "time" param: with time "t", ["t","A1","p1"] passes and ["t","A1"] fails as
         * even.
         */
        private fun handleUnfinishResponse(eventType: Int, error: HttpError?, response: HttpResponse?, requestParams: Map<String, Any?>) {
            if (error != null) {
                EventBus.post(eventType, null)
                return
            }
            try {
                val json: JsonObject = response!!.json.value!!
                val contentMap = JsonUtils.getObject(json, "content") ?: throw Exception("content empty")
                val dataString = JsonUtils.getString(contentMap, "data") ?: throw Exception("content[data] empty")
                val list = ChargeApi.parseData(dataString)
                Logger3.log { describeList(list) }
                if (list.size % 2 != 1) {
                    throw Exception("content[data] not odd")
                }
                if (list[0] != requestParams["time"]) {
                    throw Exception("content[data] time invalid")
                }
                EventBus.post(eventType, list)
            } catch (e: Throwable) {
                val errMsg = CommonUtils.wrap(e, "HandlerUnfinish resp err")
                ErrorReporter.report(errMsg)
                EventBus.post(eventType, null)
            }
        }

        private fun describeList(list: List<String>): String {
            return "HandlerUnfinish - $list"
        }

        /**
         * Null means the query failed, so the callback gets null and no bonus event is sent. A
         * size-1 list yields an empty transaction list. For ["t","A1","p1","A2","p2"], i takes 1
         * and then 3, which gives A1/p1 and A2/p2. An empty list skips the callback but still
         * posts ChargeBonus.
         */
        private fun onUnfinishResult(onComplete: (List<PlatformTransaction>?) -> Unit, eventType: Int, data: List<String>?, ctx: EventHandlerContext) {
            if (data == null) {
                onComplete(null)
                return
            }

            if (data.isNotEmpty()) {
                val transactions = ArrayList<PlatformTransaction>()
                // data[0] is the request time, followed by orderSn/product pairs
                var i = 1
                while (i < data.size) {
                    val j = i + 1
                    val orderSn = data[i]
                    val product = data[j]
                    Logger3.log { describeOrder(orderSn, product) }
                    val transaction = UnfinishedPlatformTransaction(orderSn, product)
                    transactions.add(transaction)
                    i += 2
                }
                onComplete(transactions)
            }

            EventBus.post(EventType.ChargeBonus.ordinal, 1, ResultCode.Success.ordinal)
        }
    }

    /**
     * The observer id returned by the event queue is the event type that the response handler
     * posts to. order_sn is sent only when non-empty; otherwise the body is empty.
     */
    fun queryUnfinish(orderSn: String?, fn: (List<PlatformTransaction>?) -> Unit) {
        val eventType = EventBus.getEventQueue().addCountedObserver<List<String>?>(1) { code, data, ctx -> onUnfinishResult(fn, code, data, ctx) }
        val url = SdkCore.buildUrl(SdkCore.currentRegion(), "/sdk/api/unfinish")
        val body = if (orderSn.isNullOrEmpty()) emptyMap<String, String>() else mapOf("order_sn" to orderSn)
        ChargeApi.request(HttpRequest("POST", url), body, 6) { error, response, params ->
            handleUnfinishResponse(eventType, error, response, params)
        }
    }
}
