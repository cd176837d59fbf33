package com.velriren.sdk.business.login1

import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.Velriren_TransferInfoOptions
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.eventHookCanNotLogout
import com.velriren.sdk.business.init.ConfigManager
import com.velriren.sdk.business.init.HeartBeatManager
import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.business.push.AdEventKey
import com.velriren.sdk.business.push.PushDispatcher
import com.velriren.sdk.business.push.PushEventType
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.LanguageUtils
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.event.EventQueue
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.EventRule
import com.velriren.sdk.common.event.HookedEventHandler
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.httpRetryCheckErrorStatus
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.JsonUtils
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.JsonObject

class LoginManager : EventManager {
    val store = LoginManagerPlatform()

    /**
     * Chosen once on first use from loginMode: 1, 2 and 3 use the server handler and every other
     * value uses the token platform. Later changes to appConfig do not switch it.
     */
    private val logicHandler by lazy {
        when (SdkCore.appConfig.value.loginMode) {
            1, 2, 3 -> LogicHandlerServer(this)
            else -> TokenLoginPlatform(this)
        }
    }
    var heartBeatCount: Int = 1
    val popDelaySeconds = 900

    private fun scheduleCheckPop() {
        Logger3.c { "checkPop Event" }
        // Every 900 seconds one heartbeat is sent, with heartBeatCount * 15 as its value (count 1
        // sends "15", count 3 sends "45"). The chain continues only while the reply code is 1; any
        // other code ends it for good.
        TaskExecutor.schedule(popDelaySeconds.seconds) {
            HeartBeatManager.Requester
                .send(HeartBeatManager.Type.HEAR_BEAT, (heartBeatCount * 15).toString()) { res ->
                    Logger3.c { "checkPop ret=${res.code}" }
                    Logger3.a { "checkPop url=${res.url}, jump=${res.jump}" }
                    if (res.code != 1) return@send
                    Velriren_SDK.pushEvent("popup", mapOf("type" to "online"))
                    TaskExecutor.execute {
                        // Runs on the executor and reads the count before the increment, so the
                        // charge call uses the same value the heartbeat just sent.
                        BusinessUtil.loadAndChargeImage(res.uid, res.sid, HeartBeatManager.Type.HEAR_BEAT, (heartBeatCount * 15).toString())
                        heartBeatCount++
                    }
                    // 重新排期下一次检查
                    scheduleCheckPop()
                }
        }
    }

    companion object {
        private val instance by lazy { create() }
        val loginManager get() = instance

        private fun create(): LoginManager = LoginManager()

        private val logger = Logger2(LoginManager::class)

        data class BanUser(
            val title: String?,
            val content: String?,
            val options: String?,
            val is_force_notice: Boolean,
        )
    }

    val currentUser: Account?
        get() = logicHandler.currentSession

    /**
     * Clears the login records, then ends dispatch for Login and SetRegion so a new login flow can
     * start. Only the logout paths that succeed call this.
     */
    fun initialize() {
        SdkCore.loginRecorder.reset()
        // 结束登录流程
        EventBus.queue.endDispatch(EventType.Login.ordinal, EventType.SetRegion.ordinal)
    }

    override val handlers: List<EventHandler<*, *>>
        get() {
            // Each read of handlers sends CanLogout first, before the rules that listen to it are
            // built.
            EventBus.send(EventType.CanLogout.ordinal, null, true)
            return listOf(
                HookedEventHandler(EventType.Login.ordinal, ::callLogin, ::eventHookCanNotLogout, 0) // 登录
                    .listen(EventType.Init.ordinal),
                EventRule(EventType.Logout.ordinal, ::callLogout) // 退出
                    .listen(EventType.CanLogout.ordinal),
                EventRule(EventType.LogoutNonUI.ordinal, ::callLogoutNonUI) // 免弹窗退出
                    .listen(EventType.CanLogout.ordinal),
                EventReceiver(EventType.SetRegion.ordinal, ::onSetRegion), // 设置区域
                HookedEventHandler(EventType.Link.ordinal, ::callLink, ::eventHookCanNotLogout), // 绑定
                HookedEventHandler(EventType.Unlink.ordinal, ::callUnlink, ::eventHookCanNotLogout), // 解绑
                EventRule(EventType.TransferGet.ordinal, ::callTransferGet) // 获取转移信息
                    .listen(EventType.Login.ordinal),
                EventRule(EventType.SwitchAccount.ordinal, ::callSwitchAccount) // 切换账号
                    .listen(EventType.Login.ordinal, EventType.CanLogout.ordinal),
                EventReceiver(EventType.CustomerService.ordinal, ::onCustomerService) // 联系客服
                    .listen(EventType.PushRoleData.ordinal),
                EventRule(EventType.CustomerServiceDot.ordinal, ::callCustomerServiceDot) // 获取客服红点信息
                    .listen(EventType.PushRoleData.ordinal),
                EventReceiver(EventType.BanUser.ordinal, ::onBanUser) // 封禁用户
                    .listen(EventType.PushRoleData.ordinal),
                EventReceiver(EventType.PushRoleData.ordinal, ::onPopUp) // 上报角色
            )
        }

    private fun onBanUser(id: Int, data: BanUser, param: EventHandlerContext) {
        Logger3.c { "onBanUser" }
        BusinessUtil.reportEventAsync(data.title, data.content, data.options, data.is_force_notice)
    }

    private fun callCustomerServiceDot(id: Int, data: Any?, param: EventHandlerContext) {
        val host = ConfigManager.getConfig("game_spirit_dot")
        if (host.isEmpty()) {
            ErrorReporter.report(Exception("game_spirit_dot is empty"))
            EventBus.reply(id, 0, ResultCode.Fail.ordinal)
            return
        }

        val currentUser = SdkCore.currentAccount()
        val token = currentUser.token
        // The configured host must already hold a query string, because the token is added with
        // '&'. The token is inserted as it is, with no encoding.
        val url = "$host&to=${token}"

        Logger3.a { "getCustomerServiceDotInfo url=$url" }

        HttpClient.send(
            HttpRequest("GET", url).withCache(true),
            { err, response ->
                if (err != null) {
                    EventBus.reply(id, 0, ResultCode.Fail.ordinal)
                    return@send
                }

                // Assumes a null err means the response is present and its body is a JSON object.
                // Anything else throws here.
                val json = response!!.json.value as JsonObject
                val ret = JsonUtils.getLong(json, "ret")
                Logger3.a { "getCustomerServiceDotInfo ret=${ret}" }
                // Only a ret of exactly 1 replies 1. A missing or non-numeric ret gives Unknown,
                // not Fail.
                if (ret == null || ret != 1L) {
                    EventBus.reply(id, 0, ResultCode.Unknown.ordinal)
                } else {
                    EventBus.reply(id, 1, ResultCode.Success.ordinal)
                }
            },
            ::httpRetryCheckErrorStatus,
        )
    }

    private fun onCustomerService(id: Int, data: String?, param: EventHandlerContext) {
        // 联系客服
        Logger3.c { "onCustomerService" }
        val callback = NoopLoginCallback
    }

    private fun callSwitchAccount(id: Int, data: String?, param: EventHandlerContext) {
        // A null or empty value switches with no preset account. A value that LoginAccount cannot
        // parse is answered with LoginNoSupport.
        if (data.isNullOrEmpty()) logicHandler.dispatchEvent(null)
        else LoginAccount.parse(data)?.let { logicHandler.dispatchEvent(it) }
            ?: EventBus.reply(id, 0, ResultCode.LoginNoSupport.ordinal)
    }

    private fun callTransferGet(id: Int, data: Velriren_TransferInfoOptions, param: EventHandlerContext) {
        TransferManager.Instance.getTransferInfo(data)
    }

    private fun callLogoutNonUI(id: Int, data: Boolean, param: EventHandlerContext) {
        logger.a { "callLogoutNonUI data=$data" }
        logicHandler.requestWithCallback(data) {
            if (!it) {
                EventBus.reply(id, 0, ResultCode.Fail.ordinal)
            } else {
                initialize()
                EventBus.reply(id, 1, ResultCode.Success.ordinal)
            }
        }
    }

    private fun callLogout(id: Int, data: Boolean, param: EventHandlerContext) {
        // 退出
        logger.a { "callLogout data=$data" }
        // When true, the tips dialog is skipped and the logout request goes out at once.
        if (data) {
            logicHandler.requestWithCallback(data) {
                if (!it) {
                    EventBus.reply(id, 0, ResultCode.Fail.ordinal)
                } else {
                    initialize()
                    EventBus.reply(id, 1, ResultCode.Success.ordinal)
                }
            }
            return
        }

        // Only tip types 0, 1 and 2 reply. Any other value leaves the event unanswered.
        store.showLogoutTips { tipType ->
            when (tipType) {
                0 -> {
                    store.checkLogoutDialog { authResult ->
                        if (!authResult) {
                            EventBus.reply(id, 0, ResultCode.Fail.ordinal)
                        } else {
                            EventBus.reply(id, 0, ResultCode.Success.ordinal)
                        }
                    }
                }

                1 -> {
                    logicHandler.requestWithCallback(data) {
                        if (!it) {
                            EventBus.reply(id, 0, ResultCode.Fail.ordinal)
                        } else {
                            initialize()
                            EventBus.reply(id, 1, ResultCode.Success.ordinal)
                        }
                    }
                }

                2 -> {
                    EventBus.reply(id, 0, ResultCode.Fail.ordinal)
                }
            }
        }
    }

    private fun callUnlink(id: Int, data: String, param: EventHandlerContext) {
        // 解绑
        if (logicHandler !is LogicHandlerServer) {
            EventBus.reply(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        val type = LoginAccount.parse(data)
        if (type == null || type == LoginAccount.guest) {
            EventBus.reply(id, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }
        (logicHandler as LogicHandlerServer).unlinkThirdParty(type)
    }

    private fun onPopUp(id: Int, data: Any?, param: EventHandlerContext) {
        // Each PushRoleData event starts its own check chain, so repeated role reports run chains
        // side by side.
        scheduleCheckPop()
    }

    private fun callLink(id: Int, data: String, param: EventHandlerContext) {
        // 绑定
        if (logicHandler !is LogicHandlerServer) {
            EventBus.reply(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        val type = LoginAccount.parse(data)
        if (type == null || type == LoginAccount.guest) {
            EventBus.reply(id, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }
        (logicHandler as LogicHandlerServer).linkThirdParty(type)
    }

    /**
     * Record fields that are null are sent as empty strings. The reply goes to SwitchAccount or
     * Login, whichever started the flow.
     */
    fun handleLoginSuccess(switchAccount: Boolean = false, sid: String = "") {
        val records = SdkCore.loginRecorder
        val data = Velriren_DataLogin(
            records.userId.value ?: "",
            sid,
            records.accountName.value ?: "",
            records.token.value ?: "",
            records.deviceId.value ?: "",
            records.appId.value ?: ""
        )
        logger.a { "handleLoginSuccessCallback,data=$data,switch=${switchAccount}" }
        EventBus.reply(
            if (switchAccount) EventType.SwitchAccount.ordinal else EventType.Login.ordinal,
            1, ResultCode.Success.ordinal, data
        )
    }

    fun handleLoginResult(
        switchAccount: Boolean = false,
        txt: ResultCode = ResultCode.LoginFail,
    ) {

        // login_fail is tracked only in server mode, only for a first login and only for the
        // default LoginFail code. Other codes are replied to without tracking.
        if (logicHandler is LogicHandlerServer && !switchAccount && txt == ResultCode.LoginFail) {
            SdkCore.pushManager.value.trackEvent(
                "login_data", mapOf("login_step" to "login_fail")
            )
        }

        EventBus.reply(
            if (switchAccount) EventType.SwitchAccount.ordinal else EventType.Login.ordinal,
            0, txt.ordinal
        )
    }

    fun reportLoginEvent(loginType: String) {
        // 登录注册分离
        val records = SdkCore.loginRecorder
        val regInfo = records.regInfo.value
        val evt = mutableMapOf(
            "login_type" to loginType,
            "language" to LanguageUtils.current()
        )
        // regInfo must be set before this is called, or the !! throws. regtime is sent only when
        // the time came from the server.
        if (!regInfo!!.isClientTime) {
            evt["regtime"] = regInfo.time.toString()
        }
        SdkCore.pushManager.value.postAppLog("/flowsdk/event", mapOf(
            "event" to "login", "data" to evt
        ), message = 2)
        // The reg event copies the login event with login_type renamed to reg_type. It is sent
        // only for accounts registered within the last day.
        if (regInfo.isWithinDays(1)) {
            val r = evt.toMutableMap()
            r["reg_type"] = loginType
            r.remove("login_type")
            SdkCore.pushManager.value.postAppLog("/flowsdk/event", mapOf(
                "event" to "reg", "data" to r
            ), message = 2)
        }
        val data = mapOf(
            AdEventKey.UserId to records.userId.value,
            AdEventKey.UserMethod to loginType,
            AdEventKey.UserRegTime to regInfo.time.toLong()
        )
        // isNew must be non-null. New accounts get Reg before Login, and every account gets Login.
        if (regInfo.isNew!!) {
            PushDispatcher.dispatch(PushEventType.Reg, data)
            PushDispatcher.dispatch(PushEventType.Login, data)
        } else {
            PushDispatcher.dispatch(PushEventType.Login, data)
        }
    }

    @Suppress("SameParameterValue")
    private fun onSetRegion(id: Int, data: String, param: EventHandlerContext) {
        // 设置区域
        when (logicHandler) {
            is TokenLoginPlatform -> {
                // Only the token platform forwards the region, as the pair (3, region). Server
                // mode ignores it.
                EventBus.send(EventType.FAIDReady.ordinal, 3 to data, true)
            }

            else -> {
            }
        }
    }

    private fun callLogin(id: Int, data: String?, param: EventHandlerContext) {
        logger.a { "callLogin - $data" }
        // When already logged in, only the flag is updated and no reply is sent from here.
        if (SdkCore.loginRecorder.isLoggedIn()) {
            logger.d { "callLogin,login already,uid=${SdkCore.currentAccount().uid}" }
            logicHandler.setFlag(data != null)
            return
        }
        if (logicHandler is LogicHandlerServer) {
            SdkCore.pushManager.value.trackEvent(
                "login_data", mapOf("login_step" to "login_req")
            )
        }
        // null and "token" both try the current session first. "token" with no session fails at
        // once. null with no session falls through to dispatch with no account.
        when (data) {
            null, "token" -> {
                // 已有会话时直接复用
                val user = logicHandler.currentSession
                logger.a { "callLogin,currentUser - ${user?.token}" }
                if (user != null) {
                    logicHandler.setSessionFlag(user, data != null)
                    return
                }
                if (data == "token") {
                    handleLoginResult()
                    return
                }
            }

            else -> {
            }
        }

        // A value that does not parse is dispatched as a null account. The flag records whether
        // the caller passed any value.
        logicHandler.dispatchEventWithFlag(data?.let { LoginAccount.parse(it) }, data != null)
    }

    override fun onAttach(queue: EventQueue) {
    }

    override val observers: List<EventObserver<*>>
        get() = listOf()
}
