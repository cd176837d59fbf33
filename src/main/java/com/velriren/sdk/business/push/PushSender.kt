/*
 * Keeps each payload in its table until it has been sent. A first send that fails starts the
 * RetryExecutor, and each round then resends exactly one row: the item in pending, or else the
 * oldest row. pending ties a retry send to its outcome, so the same row is retried until it
 * succeeds. A successful send deletes its row, and for a retried row the send then clears pending
 * and calls retry.finish.
 */
package com.velriren.sdk.business.push

import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.executor.RetryExecutor
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.http.httpRetryCheckErrorStatus
import com.velriren.sdk.common.logger.Logger3
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

/**
 * PushSender — 推送日志发送器（SQLite 持久化 + 自动重试）
 *
 * ## 流程
 *
 * ```
 *   enqueue(path, data)
 *       ↓
 *   写入 SQLite：store.insert(path, data) → rowId
 *       ↓
 *   HTTP GET（x=data）→ 成功 → store.delete(rowId) 删除该行
 *   HTTP GET          → 失败 → 交给 RetryExecutor，之后调用 retry()
 * ```
 *
 * retry() 取表中最早的一行重新发送，调度由 RetryExecutor（5 秒）负责。
 */
class PushSender(private val tableName: String, executor: TaskExecutor) {

    private val store = StorageFactory.createTable(tableName)
    /**
     * Set only in retry() and cleared only in onDeleted, after a resent row has succeeded and its
     * delete has answered.
     */
    private val pending = atomic<PendingItem?>(null)

    private val retry = RetryExecutor(5.seconds, executor) { retry() }

    fun start() = retry.start()

    /**
     * A missing path or data becomes an empty string; a missing id stays null, which makes retry()
     * end the round instead of sending.
     */
    class PendingItem(row: Map<String, Any?>) {
        val id: Any? = row["id"]
        val path: String = row["path"]?.toString() ?: ""
        val data: String = row["data"]?.toString() ?: ""
        override fun toString() = "$id,$path,$data"
    }

    fun enqueue(path: String, data: String) {
        // A disabled state drops the payload before it is stored, so it never reaches a later
        // retry.
        if (SdkCore.isReportDisabled()) return
        enqueueItem(path, data, null)
    }

    /**
     * 重试：有 pending 记录时直接重发，否则取表中最早的一行发送；
     * 表为空或该行没有 id 时结束本轮重试。
     */
    fun retry(): Int? {

        val current = pending.value
        // This return leaves retry() itself, so a pending item is resent as is without querying
        // the table.
        current?.let {
            enqueueItem(it.path, it.data, it.id)
            return null
        }

        store.queryOldest {
            if (it != null) {
                val item = PendingItem(it)

                if (item.id != null) {
                    pending.value = item
                    enqueueItem(item.path, item.data, item.id)
                    return@queryOldest
                }
            }

            // Reached when the table is empty or the oldest row has no id; pending stays null in
            // both cases.
            retry.finish(1)
        }

        return null
    }

    /**
     * 发送一条记录：id 为空时先写入表再发送，否则直接按该行发送。
     *
     * ## 结果处理
     * - 成功 → 删除表行
     * - 失败 → 交给 RetryExecutor 重试
     */
    private fun enqueueItem(path: String, data: String, id: Any?) {
        val action = { rowId: Any? ->

            sendRequest(path, data, id, this, rowId)
        }

        // A known id means the row is already stored, so it is sent at once with rowId equal to
        // id; a new item is inserted first and then sent with the id the insert reports.
        if (id != null) action(id) else store.insert(path, data, action)
    }

    companion object {

        const val SDK_LOG_TABLE = "sdk_log"
        const val APP_LOG_TABLE = "app_log"

        private fun sendRequest(path: String, data: String, id: Any?, pushSender: PushSender, rowId: Any?) {

            val req = HttpRequest("GET", SdkCore.buildUrl(path), 3)
            req.addParams(mutableMapOf("x" to data))


            HttpClient.send(req,
                    { err, resp -> onSendResult(id, pushSender, rowId, err, resp) },
                    ::httpRetryCheckErrorStatus)
        }

        /**
         * A non-null id marks a retry send and a null id a first send; rowId is the row to delete
         * on success.
         */
        private fun onSendResult(id: Any?, pushSender: PushSender, rowId: Any?, err: HttpError?, resp: HttpResponse?) {

            err?.let {
                Logger3.error(tag = "PushEvent") { describeFailure(pushSender, it) }
                // A failed retry keeps pending set for the next round; a failed first send leaves
                // its row in the table for retry() to pick up.
                if (id != null)
                    pushSender.retry.finish(2)
                else
                    pushSender.retry.start(true)
                return
            }

            val result = { ret: Boolean -> onDeleted(id, pushSender, ret) }

            // A first send whose insert reported no id has no row to delete and goes straight to
            // the completion step.
            if (rowId != null)
                pushSender.store.delete(rowId, result)
            else
                result(true)
        }

        private fun describeFailure(pushSender: PushSender, err: HttpError): String {
            return "request fail,tbl=${pushSender.tableName},err={$err}"
        }

        private fun onDeleted(id:Any?, pushSender: PushSender, ret: Boolean) {
            // First sends end here with no further action; only retry sends clear pending and call
            // retry.finish.
            if (id != null) {
                pushSender.pending.value = null
                pushSender.retry.finish(3)
            }
        }

    }

}
