/*
 * Builds analytics payloads and hands them to two persistent senders. trackEvent and postAppLog
 * only post work to the queue that both senders share. On that queue, sendEventLog or sendAppLog
 * merges the caller's fields with device info, a timestamp and optional login or session data,
 * then serializes the result to JSON. The JSON is enqueued on the app_log or sdk_log sender.
 * Custom events from the event system skip this path and go straight to logCustomEvent.
 */
package com.velriren.sdk.business.push

import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.SessionCounters
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.event.EventQueue
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.util.JsonUtils
import com.velriren.sdk.common.util.TimeUtil
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * PushManager — 推送打点事件管理（埋点事件上报 + sdk_log 系统日志）。
 *
 * 使用 PushSender 做 SQLite 持久化 + RetryExecutor 自动重试。
 *
 * ## 自定义事件
 * - [EventType.CustomerEvent] 事件交给 [AppsFlyerEventTracker.logCustomEvent] 处理。
 * - 也可通过 [trackEvent] 直接打点（app_log 表）。
 *
 * ## 系统日志
 * - [postAppLog] 通过使用 "sdk_log" 表的 [PushSender] 发送。
 *
 */
class PushManager : EventManager {

    /** 事件 ID 序列号（trackEvent 使用）。 */
    private val counter = atomic(0)

    /**
     * sdkSender、appSender 共用的任务队列。
     */
    private val executor = TaskExecutor.createQueue()

    /**
     * sdk_log Push 发送器。
     */
    private val sdkSender = PushSender(PushSender.SDK_LOG_TABLE, executor)

    /**
     * app_log Push 发送器。
     */
    private val appSender = PushSender(PushSender.APP_LOG_TABLE, executor)

    init {
        sdkSender.start()
        appSender.start()
    }

    override fun onAttach(queue: EventQueue) {}

    /** 注册到 [EventType.CustomerEvent] — App 自定义事件入口。 */
    override fun getHandlers() = listOf<EventHandler<*, *>>(
        EventReceiver<Pair<String, Map<String, Any?>>>(EventType.CustomerEvent.ordinal, ::pushCustomerEvent),
    )

    /** 不注册观察者。 */
    override fun getObservers() = emptyList<EventObserver<*>>()

    /**
     * Only the pair is used, first as the event name and second as its parameters; type and
     * context are ignored.
     */
    private fun pushCustomerEvent(type: Int, pair: Pair<String, Map<String, Any?>>, context: EventHandlerContext) {
        AppsFlyerEventTracker.logCustomEvent(pair.first, pair.second)
    }

    // ── 设备信息构建 ──

    /**
     * 构建 di 字段（Any，根据 outputMode 返回 JsonObject / DeviceInfo）。
     *
     *
     * @param outputMode 输出模式：
     *   1 = 完整字段 JsonObject（去掉 JsonNull 字段）
     *   2 = 原始 DeviceInfo
     *   其他 = 基础字段 JsonObject
     */
    fun buildDeviceInfo(outputMode: Int): Any {
        val info = SdkCore.deviceInfo
        // Device info is read from SdkCore on every call, so each payload carries the values
        // current at that moment.
        return when (outputMode) {
            // Full mode also drops every entry whose value converts to JsonNull, so an absent id
            // is left out instead of being sent as null.
            MODE_FULL -> JsonObject(mapOf(
                "did" to info.deviceId,
                "pkgv" to info.getPkgVersion(),
                "os" to info.osName,
                "ab" to info.abGroup,
                "adid" to info.adid,
                "faid" to info.faid,
                "oaid" to info.oaid,
                "country" to info.country,
            ).mapValues { JsonUtils.toJsonElement(it.value) }.filterValues { it != JsonNull })

            // sendAppLog and sendEventLog then serialize this object along with the rest of the
            // payload.
            MODE_RAW -> info

            else -> JsonObject(mapOf(
                "did" to info.deviceId,
                "pkgv" to info.getPkgVersion(),
                "os" to info.osName,
                "country" to info.country,
            ).mapValues { JsonUtils.toJsonElement(it.value) })
        }
    }

    // ── 打点事件上报入口（投递到任务队列） ──

    /**
     * 上报自定义埋点事件 — 任意线程可调用，实际处理投递到任务队列执行。
     *
     * @param event 事件名
     * @param data  data 字段附加内容
     * @param mode  自定义事件json类型：
     *   0 = 使用设备信息的基本字段内容
     *   1 = 使用设备信息的全部字段内容
     *   2 = 使用全部设备信息序列化内容内容
     * @param autoAttachRewarded 是否自动附带累计计数（_m_h1 / _m_r1）
     */
    fun trackEvent(event: String, data: Map<String, Any?>, autoAttachRewarded: Boolean = false, mode: Int = 0) {
        // Only the post happens on the caller's thread; the id counter, timestamp and login state
        // are read later, when the queue runs the task.
        executor.post { sendEventLog(data, this, autoAttachRewarded, mode, event) }
    }

    /**
     * sdk_log 日志上报 — 任意线程可调用，实际处理投递到任务队列执行。
     *
     * @param path 上报路径
     * @param data 需要附加的业务字段
     * @param autoAttachRewarded 已登录时是否附带 uid 及角色信息
     * @param mode 自定义事件json类型:0-使用设备信息的基本字段内容,1-使用设备信息的全部字段内容,2-使用全部设备信息序列化内容内容
     */
    fun postAppLog(path: String, data: Map<String, Any?>, autoAttachRewarded: Boolean = true, mode: Int = 0) {
        // Unlike trackEvent, the login flag defaults to true here, and the payload goes to the
        // sdk_log sender under the caller's own path.
        executor.post { sendAppLog(data, this, mode, autoAttachRewarded, path) }
    }

    companion object {
        /** 基础设备信息（不含 ab/adid 等追踪字段）。 */
        const val MODE_BASIC = 0
        /** 完整设备信息（去掉空值字段）。 */
        const val MODE_FULL = 1
        /** 原始设备信息对象。 */
        const val MODE_RAW = 2

        private fun sendAppLog(data: Map<String, Any?>, pushManager: PushManager, mode: Int, autoAttachRewarded: Boolean,
                               path: String) {

            // Copying leaves the caller's map untouched; the keys set below overwrite any
            // same-named keys the caller passed.
            val fields = data.toMutableMap()
            fields["di"] = pushManager.buildDeviceInfo(mode)
            fields["appid"] = SdkCore.config.appId
            fields["_m_c"] = TimeUtil.now().toString()

            // Login fields are added only when the flag is set and a user is logged in, and their
            // values are stored as they are, nulls included, whereas sendEventLog turns nulls into
            // empty strings.
            if (autoAttachRewarded) {
                val r = SdkCore.loginRecorder;
                if (r.isLoggedIn()) {
                    fields["uid"] = r.userId.value
                    fields["_rid"] = r.roleId.value
                    fields["_rnm"] = r.roleName.value
                    fields["_rsid"] = r.serverId.value
                    fields["_rlv"] = r.roleLevel.value
                }
            }

            pushManager.sdkSender.enqueue(path, JsonUtils.toJsonElement(fields).toString())
        }

        private fun sendEventLog(data: Map<String, Any?>, pushManager: PushManager,
                                 autoAttachRewarded: Boolean,
                                 mode: Int,
                                 event: String) {

            // Nulls are skipped and every other value is flattened with toString, so {lv=3,
            // tag=null} becomes {lv="3"}; keys set afterwards win over caller keys of the same
            // name.
            val payload = LinkedHashMap<String, String>()
            for ((k, v) in data) {
                if (v == null) continue

                payload[k] = v.toString()
            }

            // getAndIncrement yields 0, 1, 2 and so on per PushManager instance, giving ids such
            // as <idPrefix>_0 and then <idPrefix>_1.
            payload["id"] = "${SdkCore.idPrefix}_${pushManager.counter.getAndIncrement()}"

            payload["_m_c"] = TimeUtil.now().toString()

            // In this path the flag controls only the session counters; the role fields below
            // depend on login state alone.
            if (autoAttachRewarded) {
                val sc = SessionCounters.getInstance()
                payload["_m_h1"] = "${sc.getHeartbeat()}"
                payload["_m_r1"] = "${sc.getRewarded()}"
            }

            val r = SdkCore.loginRecorder;
            if (r.isLoggedIn()) {
                payload["_rid"] = r.roleId.value.orEmpty()
                payload["_rnm"] = r.roleName.value.orEmpty()
                payload["_rsid"] = r.serverId.value.orEmpty()
                payload["_rlv"] = r.roleLevel.value.orEmpty()
            }

            // For a logged-out call with data {lv=3} and the flag off, the body is di, appid,
            // event and data={lv="3", id, _m_c}, with no uid.
            val body = mutableMapOf<String, Any?>(
                    "di" to pushManager.buildDeviceInfo(mode),
                    "appid" to SdkCore.config.appId,
                    "event" to event,
                    "data" to payload
                                               )

            // uid sits at the top level of the body while the role fields live inside data; a null
            // user id becomes an empty string.
            if (r.isLoggedIn()) { body["uid"] = r.userId.value ?: "" }
            val jsonData=JsonUtils.toJsonElement(body).toString();
            // The same JSON string is persisted for sending on app_log and is also passed to
            // PushHelper.reportData.
            pushManager.appSender.enqueue("/flowapp/event", jsonData)
            PushHelper.reportData(jsonData)
        }
    }
}
