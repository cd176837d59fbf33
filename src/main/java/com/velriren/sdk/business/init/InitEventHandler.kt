/*
 * Handles the SDK initialization events that arrive through an event queue: lifecycle creation and
 * resume, the Init request, review and store-guide requests, and FAID readiness. OnCreate is
 * accepted once. It installs name resolvers for error reports, passes the creation data to the
 * InitTask, and can start an automatic init-then-login in the background. The first Init call
 * loads remote configuration, restarts the EventFlow and initializes the InitTask, then holds the
 * Init result until the flow is ready. Later Init calls reply at once. Attaching this manager also
 * attaches the EventFlow and the InitTask's handlers to the same queue.
 */
package com.velriren.sdk.business.init

import com.velriren.sdk.Velriren_DataInit
import com.velriren.sdk.Velriren_InitOptions
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.down.DownEventHub
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.PLATFORM
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.event.EventQueue
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.ValueEventHandler
import com.velriren.sdk.common.event.sendResult
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.storage.StorageManager

/**
 * Velriren SDK 初始化事件处理器。
 *
 * 作用:
 *  - 订阅初始化相关事件 (生命周期 OnCreate/OnResume、Init、
 *    评价/商店引导入口、FAID 上报)。
 *  - 通过 [eventFlow] 与 [initTask] 完成初始化流程后回传 Init 结果。
 */
class InitEventHandler : EventManager {

    companion object {
        private val logger = Logger2(InitEventHandler::class)
    }

    /** 是否已收到过 OnCreate 事件。 */
    private var isCreated: Boolean = false
    /** 是否已完成 SDK 初始化回调。 */
    private var isInited: Boolean = false

    /**
     * The eventFlow initializer below reads initTask, so this declaration has to stay above it
     * because property initializers run in declaration order.
     */
    private val initTask = InitTask(this)

    private val eventFlow = EventFlow(initTask, logger)

    /**
     * This manager has no observers; all of its work goes through the handlers below.
     */
    override fun getObservers(): List<EventObserver<*>> = emptyList()

    /**
     * 注册本处理器关心的事件及其依赖的前置事件。
     */
    override fun getHandlers(): List<EventHandler<*, *>> = listOf(
        EventReceiver<Any?>(EventType.OnCreate.ordinal) { id, data, context -> onCreate(id, data, context) },
        EventReceiver<Any?>(EventType.OnResume.ordinal) { id, data, context -> onResume(id, data, context) },
        ValueEventHandler<Velriren_InitOptions>(EventType.Init.ordinal, this::callInit, 0)
            .listen(EventType.OnCreate.ordinal, EventType.OnBecomeActive.ordinal),
        ValueEventHandler<Unit?>(EventType.RequestView.ordinal, this::callRequestReview),
        ValueEventHandler<Unit?>(EventType.StoreGuide.ordinal, this::callStoreGuide).listen(EventType.Login.ordinal),
        EventReceiver<Pair<Int, String>>(EventType.FAIDReady.ordinal, this::onFAIDReady)
            .listen(EventType.Login.ordinal)
    )

    /**
     * 将 [eventFlow] 及 [initTask] 提供的处理器注册到事件队列。
     */
    override fun onAttach(queue: EventQueue) {
        // Attaches the flow and the task's own handlers to the same queue this manager joins, so
        // their events are dispatched alongside the ones registered here.
        queue.attachManager(eventFlow)
        initTask.createEventHandler().let(queue::attachManager)
    }

    /**
     * 处理 OnCreate 事件：只处理一次，重复到达时上报错误。
     * 按配置在后台自动初始化并登录 SDK。
     */
    private fun onCreate(id: Int, data: Any?, context: EventHandlerContext) {
        logger.log { onCreateLogMessage }
        // A second OnCreate is reported and ignored, so the resolvers, task activation, auto-start
        // and flush run at most once per handler.
        if (isCreated) {
            ErrorReporter.report(ErrorEvent("duplicate onCreate"))
            return
        }
        // The flag is set before the side effects below, so a re-entrant OnCreate during them is
        // also rejected.
        isCreated = true

        // 异常上报时用于把事件/结果编号转换成可读名称
        ErrorReporter.eventNameResolver.value = ::describeEvent
        ErrorReporter.resultNameResolver.value = ::describeResult

        initTask.onAppActive(data)

        LaunchMonitor.start()
        // When autoStart is on, initSdk runs on the task executor instead of inside event
        // dispatch.
        if (SdkCore.config.autoStart) {
            TaskExecutor.execute(::initSdk)
        }

        DownEventHub.scheduleFlushAll()
    }

    /**
     * 处理 OnResume 事件，并将该事件标记为已处理。
     */
    private fun onResume(id: Int, data: Any?, context: EventHandlerContext) {
        logger.log { onResumeLogMessage }
        initTask.logMainIntentData(data)
        // Closes dispatch of this OnResume event on the queue after the intent data is logged.
        context.eventQueue.endDispatch(id)
    }

    /**
     * 处理 Init 事件：首次调用先完成初始化准备，待事件流就绪后回传结果；
     * 已初始化时直接回传结果。
     */
    private fun callInit(id: Int, options: Velriren_InitOptions, context: EventHandlerContext) {
        logger.log { callInitLogMessage }
        // Builds the Init payload. The launch field is true only on Android with launchFlag set,
        // and the last field is always false. isInited is set before sendResult so any later Init
        // skips the setup branch.
        val reportInit = {
            val deviceInfo = SdkCore.deviceInfo
            val result = Velriren_DataInit(
                AppConfig.sdkVersion,
                deviceInfo.deviceId,
                options.appv,
                deviceInfo.getPkgVersion(),
                deviceInfo.osName,
                SdkCore.config.loginTypes.value.joinToString(","),
                AppConfig.debugMode,
                PLATFORM == "android" && SdkCore.launchFlag.value,
                false
            )
            isInited = true
            logger.log { initLogMessage(this, result) }

            sendResult(id, 1, ResultCode.Success.ordinal, result)
        }
        // First Init only. The order matters: remote configs load and are applied before the flow
        // restarts, and initialize runs before launchFlag is read.
        if (!isInited) {
            SdkCore.deviceInfo.appVersion = options.appv

            ConfigManager.loadRemoteConfigs()
            initTask.configureRemoteConfig()
            // Reset comes before start so that a restarted flow begins from a clean state.
            eventFlow.reset()
            eventFlow.start()

            initTask.initialize(options)

            // Read only after initialize, because reportInit reports this flag (Android only).
            SdkCore.launchFlag.value = initTask.isInitialized()

            // The result is sent only once the flow reports ready, wrapped in runThenFlush. The
            // return stops reportInit from also running immediately.
            eventFlow.onReady {
                initTask.runThenFlush(reportInit)
            }
            return
        }
        // Already initialized, so the result is sent right away with fresh device data.
        reportInit()
    }

    /**
     * 处理 RequestView 事件：上报请求，配置禁用则直接返回 Fail，否则发起评价请求。
     */
    private fun callRequestReview(id: Int, data: Unit?, context: EventHandlerContext) {
        // The request is tracked even when the config then disables the review.
        SdkCore.pushManager.value.trackEvent("requestReview", emptyMap())
        // Only the exact value "0" disables the review. Any other value goes on to
        // requestReviewOrStore, and this method sends no result on that path.
        if (ConfigManager.getConfig("review_pop_sdk") == "0") {
            sendResult(id, 0, ResultCode.Fail.ordinal, null)
            return
        }
        initTask.requestReviewOrStore()
    }

    /**
     * 处理 StoreGuide 事件：仅在 review_popup 配置开启时放行，
     * 上报后拉取引导内容，结果交给 [storeGuideResult]。
     */
    private fun callStoreGuide(id: Int, data: Unit?, context: EventHandlerContext) {
        // Only the exact value "1" lets the request through. Unlike callRequestReview, tracking
        // happens after this check, so rejected requests are not tracked.
        if (ConfigManager.getConfig("review_popup") != "1") {
            sendResult(id, 0, ResultCode.Fail.ordinal, null)
            return
        }
        SdkCore.pushManager.value.trackEvent("requestStoreGuide", emptyMap())
        AppConfigLoader.fetch(AppConfigLoader.ResultType.REVIEW) {
            storeGuideResult(id, this, it)
        }
    }

    /**
     * 处理 FAIDReady 事件：按状态组装数据并上报 faid 事件。
     */
    private fun onFAIDReady(id: Int, pair: Pair<Int, String>?, context: EventHandlerContext) {
        // A null pair falls through to the else branch. Statuses 3 and else return early without
        // posting when flag 2 is set.
        val data: Map<String, String> = when (pair?.first) {
            1 -> emptyMap()

            // Status 2 carries its string as "mst", and status 3 carries it as "rg".
            2 -> mapOf("mst" to pair!!.second)

            3 -> {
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
        // Posts the faid event with the data map chosen above, which is empty for status 1 and for
        // unflagged unknown statuses.
        SdkCore.pushManager.value.postAppLog(
            "/flowsdk/event",
            mapOf("event" to "faid", "data" to data),
            mode = 1
        )
    }

    /**
     * 解析商店引导结果：有文本则交给 initTask 展示；
     * 文本为空时上报错误并返回 Fail；其余失败情况返回 Fail。
     */
    private fun storeGuideResult(id: Int, handler: InitEventHandler, result: AppConfigLoader.Result) {
        // Codes 0, 2 and 3 send Fail. Code 1 with text sends nothing here and only shows the
        // popup. Any other code sends no result at all.
        when (result.code) {
            0 -> sendResult(id, 0, ResultCode.Fail.ordinal, null)

            1 -> {
                val text = result.text
                if (!text.isNullOrEmpty()) {
                    handler.initTask.showReviewPopup(text)
                } else {
                    ErrorReporter.report(Exception("callStoreGuide text is null or empty"))
                    sendResult(id, 0, ResultCode.Fail.ordinal, null)
                }
            }

            2 -> sendResult(id, 0, ResultCode.Fail.ordinal, null)

            3 -> {
                // Code 3 stores checkReviewPop as true before replying Fail.
                StorageProvider.getStorage(StorageManager).putBoolean("checkReviewPop", true)
                sendResult(id, 0, ResultCode.Fail.ordinal, null)
            }
        }
    }

    /**
     * In debug mode a known index maps to its enum name, and an out-of-range index gives null.
     * Otherwise the raw number is returned, for example 5 gives "5".
     */
    private fun describeEvent(eventType: Int): String? {
        return if (AppConfig.debugMode) {
            EventType.entries.getOrNull(eventType)?.name
        } else {
            "$eventType"
        }
    }

    /**
     * Out-of-range codes are localized as ResultCode.Unknown.
     */
    private fun describeResult(resultCode: Int): String {
        return AppConfigLoader.localize(ResultCode.entries.getOrNull(resultCode) ?: ResultCode.Unknown)
    }

    /**
     * Login starts only when the init callback returns 1. The login result is only logged.
     */
    private fun initSdk() {
        Velriren_SDK.init(SdkCore.deviceInfo.getPkgVersion()) { ret, _, _ ->
            logger.info { autoStartInitLogMessage(ret) }
            if (ret == 1) {
                Velriren_SDK.login { loginRet, _, _ ->
                    logger.log { autoStartLoginLogMessage(loginRet) }
                }
            }
        }
    }

    /**
     * These log messages are getters, so they are built on each access, and only when the logger
     * evaluates its lambda.
     */
    private val onCreateLogMessage: String
        get() = "onCreate - ${AppConfig.debugMode} - ${SdkCore.describe()}"

    private val onResumeLogMessage: String
        get() = "onResume"

    private fun autoStartInitLogMessage(i: Int) = "autoStart init callback, ret=${i}"

    private fun autoStartLoginLogMessage(i: Int) = "autoStart login callback, ret=${i}"

    private val callInitLogMessage: String
        get() = "callInit,inited=$isInited"

    /**
     * Reads isInited through the passed handler. reportInit calls this after setting the flag, so
     * it logs true.
     */
    private fun initLogMessage(handler: InitEventHandler, e: Velriren_DataInit) =
        "callInit,inited=${handler.isInited},data=${e}"
}
