package com.velriren.sdk.business.init

import com.velriren.sdk.Velriren_DataInit
import com.velriren.sdk.Velriren_InitOptions
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.describeResultCode
import com.velriren.sdk.business.down.DownEventHub
import com.velriren.sdk.business.sdkStorage
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.PLATFORM
import com.velriren.sdk.common.event.EventEntry
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.event.EventQueue
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.sendResult
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.sdkVersion
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.TimeUtil

/**
 * Velriren SDK 初始化事件处理器。
 *
 * 作用:
 *  - 订阅初始化相关事件 (生命周期 OnCreate/OnResume、Init、
 *    评价/商店引导入口、FAID 上报)。
 *  - 通过 [eventFlow] 与 [initTask] 完成初始化流程后回传 Init 结果。
 */
internal class InitEventHandler : EventManager {

    companion object {
        private val logger = Logger2(InitEventHandler::class)
    }

    /** 是否已收到过 OnCreate 事件。 */
    private var isCreated: Boolean = false
    /** 是否已完成 SDK 初始化回调。 */
    private var isInited: Boolean = false

    /**
     * Must be declared before eventFlow, which takes initTask in its constructor; Kotlin
     * initializes properties in order.
     */
    private val initTask = InitTask(this)

    private val eventFlow = EventFlow(initTask, logger)

    override fun getObservers(): List<EventObserver<*>> = emptyList()

    /**
     * 注册本处理器关心的事件及其依赖的前置事件。
     */
    override fun getHandlers(): List<EventHandler<*, *>> = listOf(
        EventReceiver<Any?>(EventType.OnCreate.ordinal) { id, data, context -> onCreate(id, data, context) },
        EventReceiver<Any?>(EventType.OnResume.ordinal) { id, data, context -> onResume(id, data, context) },
        EventEntry<Velriren_InitOptions>(EventType.Init.ordinal, this::callInit, 0)
            .dependsOn(EventType.OnCreate.ordinal, EventType.OnBecomeActive.ordinal),
        EventEntry<Unit>(EventType.RequestView.ordinal, this::callRequestReview),
        EventEntry<Unit>(EventType.StoreGuide.ordinal, this::callStoreGuide).dependsOn(EventType.Login.ordinal),
        EventReceiver<Pair<Int, String>>(EventType.FAIDReady.ordinal, this::onFAIDReady)
            .dependsOn(EventType.Login.ordinal)
    )

    /**
     * 将 [eventFlow] 及 [initTask] 提供的处理器注册到事件队列。
     */
    override fun onAttach(queue: EventQueue) {
        queue.register(eventFlow)
        // Registered only when initTask supplies an extra manager.
        initTask.extraEventManager()?.let(queue::register)
    }

    /**
     * 处理 OnCreate 事件：只处理一次，重复到达时上报错误。
     * 按配置在后台自动初始化并登录 SDK。
     */
    private fun onCreate(id: Int, data: Any?, context: EventHandlerContext) {
        logger.v { onCreateLogMessage }
        // A repeated OnCreate is reported and ignored, so the setup below runs at most once.
        if (isCreated) {
            ErrorReporter.report(ErrorEvent("duplicate onCreate"))
            return
        }
        isCreated = true

        // 异常上报时用于把事件/结果编号转换成可读名称
        ErrorReporter.eventNameResolver.value = ::describeEvent
        ErrorReporter.resultNameResolver.value = ::describeResult

        initTask.onCreate(data)

        LaunchMonitor.start()
        if (SdkCore.appConfig.autoStart) {
            // Auto-start runs init through TaskExecutor rather than inside the OnCreate handler.
            TaskExecutor.execute(::initSdk)
        }

        DownEventHub.start()
    }

    /**
     * 处理 OnResume 事件，并将该事件标记为已处理。
     */
    private fun onResume(id: Int, data: Any?, context: EventHandlerContext) {
        logger.v { onResumeLogMessage }
        initTask.onResume(data)
        // OnResume is marked done here. OnCreate is not marked done in this handler.
        context.events.markDone(id)
    }

    /**
     * 处理 Init 事件：首次调用先完成初始化准备，待事件流就绪后回传结果；
     * 已初始化时直接回传结果。
     */
    private fun callInit(id: Int, options: Velriren_InitOptions, context: EventHandlerContext) {
        logger.v { callInitLogMessage }
        val reportInit = {
            val deviceInfo = SdkCore.deviceInfo
            val result = Velriren_DataInit(
                sdkVersion(),
                deviceInfo.gameId,
                options.appv,
                deviceInfo.appKey.value,
                deviceInfo.channel,
                SdkCore.appConfig.tags.value.joinToString(","),
                TimeUtil.isDebug(),
                PLATFORM == "android" && SdkCore.launchFlag.value,
                false
            )
            isInited = true
            logger.v { initLogMessage(this, result) }

            sendResult(id, 1, ResultCode.Success.ordinal, result)
        }
        // isInited turns true only inside reportInit, after the flow is ready, so an Init arriving
        // before then takes this branch again.
        if (!isInited) {
            SdkCore.deviceInfo.params[5].value = options.appv

            ConfigManager.load()
            initTask.prepare()
            // Reset precedes start so each run of the flow begins from a cleared state.
            eventFlow.reset()
            eventFlow.start()

            initTask.applyOptions(options)

            // Read only after applyOptions, because reportInit reports this flag (Android only).
            SdkCore.launchFlag.value = initTask.launchFlag()

            // The result is sent only once the flow is ready, and it is queued through initTask.
            eventFlow.onReady {
                initTask.enqueue(reportInit)
            }
            return
        }
        reportInit()
    }

    /**
     * 处理 RequestView 事件：上报请求，配置禁用则直接返回 Fail，否则发起评价请求。
     */
    private fun callRequestReview(id: Int, data: Unit, context: EventHandlerContext) {
        SdkCore.pushManager.track("requestReview", emptyMap())
        // Review is blocked only by an exact "0"; a missing value still lets the request go
        // through.
        if (ConfigManager.get("review_pop_sdk") == "0") {
            sendResult(id, 0, ResultCode.Fail.ordinal, null)
            return
        }
        initTask.requestReview()
    }

    /**
     * 处理 StoreGuide 事件：仅在 review_popup 配置开启时放行，
     * 上报后拉取引导内容，结果交给 [storeGuideResult]。
     */
    private fun callStoreGuide(id: Int, data: Unit, context: EventHandlerContext) {
        // StoreGuide needs an exact "1"; a missing value fails.
        if (ConfigManager.get("review_popup") != "1") {
            sendResult(id, 0, ResultCode.Fail.ordinal, null)
            return
        }
        SdkCore.pushManager.track("requestStoreGuide", emptyMap())
        AppConfigLoader.fetch(AppConfigLoader.ResultType.REVIEW) {
            storeGuideResult(id, this, it)
        }
    }

    /**
     * 处理 FAIDReady 事件：按状态组装数据并上报 faid 事件。
     */
    private fun onFAIDReady(id: Int, pair: Pair<Int, String>?, context: EventHandlerContext) {
        // A null pair falls to the else branch. When first is 2 or 3, pair is non-null.
        val data: Map<String, String> = when (pair?.first) {
            1 -> emptyMap()

            2 -> mapOf("mst" to pair!!.second)

            3 -> {
                // With flag 2 set, status 3 and unknown statuses post nothing and send no result.
                if (SdkCore.flags.has(2)) {
                    return
                }
                mapOf("rg" to pair!!.second)
            }

            else -> {
                if (SdkCore.flags.has(2)) {
                    return
                }
                emptyMap()
            }
        }
        SdkCore.pushManager.post(
            "/flowsdk/event",
            mapOf("event" to "faid", "data" to data),
            priority = 1
        )
    }

    /**
     * 解析商店引导结果：有文本则交给 initTask 展示；
     * 文本为空时上报错误并返回 Fail；其余失败情况返回 Fail。
     */
    private fun storeGuideResult(id: Int, handler: InitEventHandler, result: AppConfigLoader.Result) {
        // Codes outside 0..3 send no result. Code 1 with text leaves the reply to showStoreGuide.
        when (result.code) {
            0 -> sendResult(id, 0, ResultCode.Fail.ordinal, null)

            1 -> {
                val text = result.text
                if (!text.isNullOrEmpty()) {
                    handler.initTask.showStoreGuide(text)
                } else {
                    ErrorReporter.report(Exception("callStoreGuide text is null or empty"))
                    sendResult(id, 0, ResultCode.Fail.ordinal, null)
                }
            }

            2 -> sendResult(id, 0, ResultCode.Fail.ordinal, null)

            3 -> {
                // The flag is stored before Fail is returned.
                StorageManager.sdkStorage.put("checkReviewPop", true)
                sendResult(id, 0, ResultCode.Fail.ordinal, null)
            }
        }
    }

    private fun describeEvent(eventType: Int): String? {
        // Debug builds give names, and an out-of-range value yields null. Release builds give the
        // bare number.
        return if (TimeUtil.isDebug()) {
            EventType.entries.getOrNull(eventType)?.name
        } else {
            "$eventType"
        }
    }

    private fun describeResult(resultCode: Int): String {
        // Result codes out of range are described as Unknown.
        return describeResultCode(ResultCode.entries.getOrNull(resultCode) ?: ResultCode.Unknown)
    }

    private fun initSdk() {
        Velriren_SDK.init(SdkCore.deviceInfo.appKey.value) { ret, _, _ ->
            logger.i { autoStartInitLogMessage(ret) }
            // Auto-login is attempted only when init returns 1.
            if (ret == 1) {
                Velriren_SDK.login { loginRet, _, _ ->
                    logger.v { autoStartLoginLogMessage(loginRet) }
                }
            }
        }
    }

    private val onCreateLogMessage: String
        get() = "onCreate - ${TimeUtil.isDebug()} - ${SdkCore.describe()}"

    private val onResumeLogMessage: String
        get() = "onResume"

    private fun autoStartInitLogMessage(i: Int) = "autoStart init callback, ret=${i}"

    private fun autoStartLoginLogMessage(i: Int) = "autoStart login callback, ret=${i}"

    private val callInitLogMessage: String
        get() = "callInit,inited=$isInited"

    private fun initLogMessage(handler: InitEventHandler, e: Velriren_DataInit) =
        "callInit,inited=${handler.isInited},data=${e}"
}
