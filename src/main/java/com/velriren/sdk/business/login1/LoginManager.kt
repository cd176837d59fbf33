/*
 * Handles the SDK's account events: login, logout, switching accounts, linking and unlinking,
 * transfer data, customer service, ban notices and the recurring online popup. getHandlers
 * registers each event id with a private handler, and each handler answers by posting the same id
 * back on EventBus with a value (1 or 0) and a ResultCode ordinal. Most account work goes to
 * logicHandler, chosen once from the configured login mode. Login, Link and Unlink are wrapped by
 * eventHookCanNotLogout, which holds CanLogout while they run. Logout and SwitchAccount listen to
 * CanLogout, so they wait until it is sent again.
 */
package com.velriren.sdk.business.login1

import android.content.Intent
import android.net.Uri
import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.Velriren_TransferInfoOptions
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.init.ConfigManager
import com.velriren.sdk.business.init.PopupManager
import com.velriren.sdk.business.init.model.ChargeType
import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.business.push.AdEventKey
import com.velriren.sdk.business.push.PushDispatcher
import com.velriren.sdk.business.push.PushEventType
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventMeta
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.event.EventQueue
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.EventTarget
import com.velriren.sdk.common.event.HookedEventHandler
import com.velriren.sdk.common.event.ValueEventHandler
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.httpRetryCheckErrorStatus
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.JsonUtils
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.JsonObject

class LoginManager : EventManager {
    /**
     * Used only by callLogout, for the logout tips and the confirmation dialog.
     */
    val store = LoginManagerPlatform()

    /**
     * The choice is made at first use, not at construction, so the login mode is read when it is
     * first needed. Modes 1, 2 and 3 use LoginCoordinator, and any other value uses
     * TokenLoginPlatform. Link and Unlink only work with LoginCoordinator.
     */
    private val logicHandler by lazy {
        when (SdkCore.config.loginMode) {
            1, 2, 3 -> LoginCoordinator(this)
            else -> TokenLoginPlatform(this)
        }
    }
    /**
     * The value sent is heartBeatCount * 15, so the first check sends "15". After a popup with
     * code 1, the count is raised, so the next check sends "30".
     */
    var heartBeatCount: Int = 1
    val popDelaySeconds = 900

    private fun scheduleCheckPop() {
        Logger3.log { "checkPop Event" }
        // The first send happens only after the full 900-second delay. Each call starts its own
        // chain of checks.
        TaskExecutor.schedule(popDelaySeconds.seconds) {
            PopupManager
                .send(ChargeType.HEAR_BEAT, (heartBeatCount * 15).toString()) { res ->
                    Logger3.log { "checkPop ret=${res.code}" }
                    Logger3.log { "checkPop url=${res.url}, jump=${res.jump}" }
                    // Any other code ends this chain: there is no popup, the count is not raised,
                    // and no new check is scheduled.
                    if (res.code != 1) return@send
                    Velriren_SDK.pushEvent("popup", mapOf("type" to "online"))
                    TaskExecutor.execute {
                        BusinessUtil.loadAndChargeImage(res.url, res.jump, ChargeType.HEAR_BEAT, (heartBeatCount * 15).toString())
                        heartBeatCount++
                    }
                    // 重新排期下一次检查
                    scheduleCheckPop()
                }
        }
    }

    companion object {
        /**
         * One LoginManager per process, made on the first read of loginManager.
         */
        private val instance by lazy { create() }
        val loginManager get() = instance

        private fun create(): LoginManager = LoginManager()

        private val logger = Logger2(LoginManager::class)

        /**
         * The single storage key shared by callTransferSave and callTransferLoad, so a new save
         * overwrites the last one.
         */
        private const val TRANSFER_DATA_KEY = "transfer_data"

        /**
         * Payload of the BanUser event; its four fields are passed in order to reportEventAsync.
         */
        data class BanUser(
            val title: String?,
            val content: String?,
            val options: String?,
            val is_force_notice: Boolean,
        )
    }

    /**
     * Asks logicHandler on every read and caches nothing; the first read also fixes which handler
     * is used.
     */
    val currentUser: Account?
        get() = logicHandler.getCurrentSession()

    /**
     * Runs after a successful logout, so the recorded login state is cleared before Success is
     * posted.
     */
    fun initialize() {
        SdkCore.loginRecorder.reset()
        // 结束登录流程
        EventBus.getEventQueue().endDispatch(EventType.Login.ordinal, EventType.SetRegion.ordinal)
    }

    override fun getHandlers(): List<EventHandler<*, *>> {
            // CanLogout is posted before the handlers are returned, so Logout, LogoutNonUI and
            // SwitchAccount can go on until a Login, Link or Unlink hook holds it.
            EventBus.post(EventType.CanLogout.ordinal, null, true)
            return listOf(
                HookedEventHandler(EventType.Login.ordinal, ::callLogin, ::eventHookCanNotLogout, 0) // 登录
                    .listen(EventType.Init.ordinal),
                ValueEventHandler(EventType.Logout.ordinal, ::callLogout) // 退出
                    .listen(EventType.CanLogout.ordinal),
                ValueEventHandler(EventType.LogoutNonUI.ordinal, ::callLogoutNonUI) // 免弹窗退出
                    .listen(EventType.CanLogout.ordinal),
                EventReceiver(EventType.SetRegion.ordinal, ::onSetRegion), // 设置区域
                HookedEventHandler(EventType.Link.ordinal, ::callLink, ::eventHookCanNotLogout), // 绑定
                HookedEventHandler(EventType.Unlink.ordinal, ::callUnlink, ::eventHookCanNotLogout), // 解绑
                ValueEventHandler(EventType.TransferGet.ordinal, ::callTransferGet) // 获取转移信息
                    .listen(EventType.Login.ordinal),
                ValueEventHandler(EventType.SwitchAccount.ordinal, ::callSwitchAccount) // 切换账号
                    .listen(EventType.Login.ordinal, EventType.CanLogout.ordinal),
                EventReceiver(EventType.CustomerService.ordinal, ::onCustomerService) // 联系客服
                    .listen(EventType.PushRoleData.ordinal),
                ValueEventHandler(EventType.CustomerServiceDot.ordinal, ::callCustomerServiceDot) // 获取客服红点信息
                    .listen(EventType.PushRoleData.ordinal),
                EventReceiver(EventType.BanUser.ordinal, ::onBanUser) // 封禁用户
                    .listen(EventType.PushRoleData.ordinal),
                EventReceiver(EventType.PushRoleData.ordinal, ::onPopUp), // 上报角色
                ValueEventHandler(EventType.TransferSave.ordinal, ::callTransferSave), // 转移代码保存
                ValueEventHandler(EventType.TransferLoad.ordinal, ::callTransferLoad), // 转移代码加载
                EventReceiver(EventType.ShowAccountCenter.ordinal, ::onShowAccountCenter), // 账号中心
            )
        }

    private fun onBanUser(id: Int, data: BanUser, param: EventHandlerContext) {
        Logger3.log { "onBanUser" }
        BusinessUtil.reportEventAsync(data.title, data.content, data.options, data.is_force_notice)
    }

    private fun callCustomerServiceDot(id: Int, data: Any?, param: EventHandlerContext) {
        val host = ConfigManager.getConfig("game_spirit_dot")
        // Without the configured host there is no request: the error is reported and the caller
        // gets 0 with Fail.
        if (host.isEmpty()) {
            ErrorReporter.report(Exception("game_spirit_dot is empty"))
            EventBus.post(id, 0, ResultCode.Fail.ordinal)
            return
        }

        val currentUser = this.currentUser
        // With no session the uid is null, and the string template writes "null" into the URL.
        val uid = currentUser?.uid
        // The configured host must already hold a query string, because the uid is added with
        // '&'. The uid is inserted as it is, with no encoding.
        val url = "$host&to=${uid}"

        Logger3.log { "getCustomerServiceDotInfo url=$url" }

        HttpClient.send(
            HttpRequest("GET", url).withCache(true),
            { err, response ->
                if (err != null) {
                    EventBus.post(id, 0, ResultCode.Fail.ordinal)
                    return@send
                }

                val json = response!!.json.value as JsonObject
                val ret = JsonUtils.getLong(json, "ret")
                Logger3.log { "getCustomerServiceDotInfo ret=${ret}" }
                // A transport error gives 0 with Fail. A reply with ret 1 gives 1 with Success. A
                // reply with ret missing or any other ret, e.g. 0, gives 0 with Unknown.
                if (ret == null || ret != 1L) {
                    EventBus.post(id, 0, ResultCode.Unknown.ordinal)
                } else {
                    EventBus.post(id, 1, ResultCode.Success.ordinal)
                }
            },
            ::httpRetryCheckErrorStatus,
        )
    }

    private fun onCustomerService(id: Int, data: String?, param: EventHandlerContext) {
        // 联系客服
        Logger3.log { "onCustomerService" }
        val callback = NoopLoginCallback
        val host = ConfigManager.getConfig("game_spirit")
        if (host.isEmpty()) {
            ErrorReporter.report(Exception("game_spirit is empty"))
            return
        }
        // Like the red dot's URL, the configured page already holds a query string.
        val lang = if (data.isNullOrEmpty()) BusinessUtil.getSystemLanguage() else data
        val url = "$host&to=${currentUser?.uid}&lang=$lang"
        val region = SdkCore.regionInfo.value
        // An outside UI may show the page itself; otherwise it opens in the browser.
        if (callback.openCustomerService(url, region.region, region.country, true)) return
        // With no current activity, the request ends silently.
        val activity = ActivityHolder.currentActivity() ?: return
        LoginPlatformBase.startActivitySafely(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Keeps the game's transfer data d on the device, for transferLoad. */
    private fun callTransferSave(id: Int, data: String, param: EventHandlerContext) {
        StorageManager.instance().putString(TRANSFER_DATA_KEY, data, true)
        EventBus.post(id, 1, ResultCode.Success.ordinal)
    }

    /** Answers what transferSave kept, or Fail with "" when nothing was saved. */
    private fun callTransferLoad(id: Int, data: Any?, param: EventHandlerContext) {
        // A saved empty string is not null, so it comes back as Success with "".
        val saved = StorageManager.instance().getString(TRANSFER_DATA_KEY)
        if (saved == null) EventBus.post(id, 0, ResultCode.Fail.ordinal, "")
        else EventBus.post(id, 1, ResultCode.Success.ordinal, saved)
    }

    private fun onShowAccountCenter(id: Int, data: Any?, param: EventHandlerContext) {
        // A new dialog is built for each event and given this manager.
        AccountCenterDialog(this).show()
    }

    private fun callSwitchAccount(id: Int, data: String?, param: EventHandlerContext) {
        // A null or empty argument switches with no account type. A string that fromString parses
        // switches to that type. A string it can't parse gets LoginNoSupport.
        if (data.isNullOrEmpty()) logicHandler.switchAccount(null)
        else LoginAccount.fromString(data)?.let { logicHandler.switchAccount(it) }
            ?: EventBus.post(id, 0, ResultCode.LoginNoSupport.ordinal)
    }

    private fun callTransferGet(id: Int, data: Velriren_TransferInfoOptions, param: EventHandlerContext) {
        // No answer is posted here; getTransferInfo gets the options as they came.
        TransferManager.getTransferInfo(data)
    }

    private fun callLogoutNonUI(id: Int, data: Boolean, param: EventHandlerContext) {
        logger.log { "callLogoutNonUI data=$data" }
        // The logout has no dialog. Only after logicHandler reports success is state cleared and
        // Success posted.
        logicHandler.logout(data) {
            if (!it) {
                EventBus.post(id, 0, ResultCode.Fail.ordinal)
            } else {
                initialize()
                EventBus.post(id, 1, ResultCode.Success.ordinal)
            }
        }
    }

    private fun callLogout(id: Int, data: Boolean, param: EventHandlerContext) {
        // 退出
        logger.log { "callLogout data=$data" }
        // True skips all tips and logs out at once, the same as LogoutNonUI.
        if (data) {
            logicHandler.logout(data) {
                if (!it) {
                    EventBus.post(id, 0, ResultCode.Fail.ordinal)
                } else {
                    initialize()
                    EventBus.post(id, 1, ResultCode.Success.ordinal)
                }
            }
            return
        }

        // Tip type 0 asks for confirmation and then runs the no-UI logout. Type 1 logs out
        // directly. Type 2 answers Fail. Any other value posts nothing.
        store.showLogoutTips { tipType ->
            when (tipType) {
                0 -> {
                    store.checkLogoutDialog { authResult ->
                        if (!authResult) {
                            EventBus.post(id, 0, ResultCode.Fail.ordinal)
                        } else {
                            // Here data is false, so logout gets false, as in the direct path.
                            callLogoutNonUI(id, data, param)
                        }
                    }
                }

                1 -> {
                    logicHandler.logout(data) {
                        if (!it) {
                            EventBus.post(id, 0, ResultCode.Fail.ordinal)
                        } else {
                            initialize()
                            EventBus.post(id, 1, ResultCode.Success.ordinal)
                        }
                    }
                }

                2 -> {
                    EventBus.post(id, 0, ResultCode.Fail.ordinal)
                }
            }
        }
    }

    private fun callUnlink(id: Int, data: String, param: EventHandlerContext) {
        // 解绑
        if (logicHandler !is LoginCoordinator) {
            EventBus.post(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        val type = LoginAccount.fromString(data)
        // Both a name fromString can't parse and the guest type answer LinkTypeInValid; the guest
        // account can't be unlinked.
        if (type == null || type == LoginAccount.guest) {
            EventBus.post(id, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }
        (logicHandler as LoginCoordinator).unlinkThirdParty(type)
    }

    private fun onPopUp(id: Int, data: Any?, param: EventHandlerContext) {
        // Every PushRoleData event starts another popup chain, even if one is already running.
        scheduleCheckPop()
    }

    private fun callLink(id: Int, data: String, param: EventHandlerContext) {
        // 绑定
        if (logicHandler !is LoginCoordinator) {
            EventBus.post(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        val type = LoginAccount.fromString(data)
        if (type == null || type == LoginAccount.guest) {
            EventBus.post(id, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }
        (logicHandler as LoginCoordinator).linkThirdParty(type)
    }

    /**
     * Null recorder or region fields become "". The answer goes to SwitchAccount or Login with
     * value 1, and sid defaults to "".
     */
    fun handleLoginSuccess(switchAccount: Boolean = false, sid: String = "") {
        val records = SdkCore.loginRecorder
        val data = Velriren_DataLogin(
            records.userId.value ?: "",
            sid,
            records.userName.value ?: "",
            records.avatar.value ?: "",
            SdkCore.regionInfo.value.region ?: "",
            SdkCore.regionInfo.value.country ?: ""
        )
        logger.log { "handleLoginSuccessCallback,data=$data,switch=${switchAccount}" }
        EventBus.post(
            if (switchAccount) EventType.SwitchAccount.ordinal else EventType.Login.ordinal,
            1, ResultCode.Success.ordinal, data
        )
    }

    fun handleLoginResult(
        switchAccount: Boolean = false,
        txt: ResultCode = ResultCode.LoginFail,
    ) {

        // login_fail is tracked only for a normal login on LoginCoordinator that ends with the
        // default LoginFail. Other codes and account switches are not tracked.
        if (logicHandler is LoginCoordinator && !switchAccount && txt == ResultCode.LoginFail) {
            SdkCore.pushManager.value.trackEvent(
                "login_data", mapOf("login_step" to "login_fail")
            )
        }

        EventBus.post(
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
            "language" to BusinessUtil.getSystemLanguage()
        )
        // regInfo must be set before this runs, because the !! throws otherwise. regtime is sent
        // only for server-given times.
        if (!regInfo!!.isClientTime) {
            evt["regtime"] = regInfo.time.toString()
        }
        SdkCore.pushManager.value.postAppLog("/flowsdk/event", mapOf(
            "event" to "login", "data" to evt
        ), mode = 2)
        // A user registered within a day also sends a reg event. It copies the login fields and
        // renames login_type to reg_type, so {login_type: x, language: l} becomes {language: l,
        // reg_type: x}.
        if (regInfo.isWithinDays(1)) {
            val r = evt.toMutableMap()
            r["reg_type"] = loginType
            r.remove("login_type")
            SdkCore.pushManager.value.postAppLog("/flowsdk/event", mapOf(
                "event" to "reg", "data" to r
            ), mode = 2)
        }
        val data = mapOf(
            AdEventKey.UserId to (records.userId.value ?: ""),
            AdEventKey.UserMethod to loginType,
            AdEventKey.UserRegTime to regInfo.time.toLong()
        )
        // new must be non-null here. A new user dispatches Reg before Login; others dispatch only
        // Login.
        if (regInfo.new!!) {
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
                // Only TokenLoginPlatform forwards the region, as the pair (3, data) on FAIDReady.
                // LoginCoordinator ignores SetRegion.
                EventBus.post(EventType.FAIDReady.ordinal, 3 to data, true)
            }

            else -> {
            }
        }
    }

    private fun callLogin(id: Int, data: String?, param: EventHandlerContext) {
        logger.log { "callLogin - $data" }
        // An existing login is resumed instead of started again, and login_req is not tracked. The
        // flag is true whenever any argument was given.
        if (SdkCore.loginRecorder.isLoggedIn()) {
            logger.debug { "callLogin,login already,uid=${currentUser?.uid}" }
            logicHandler.resumeLogin(data != null)
            return
        }
        if (logicHandler is LoginCoordinator) {
            SdkCore.pushManager.value.trackEvent(
                "login_data", mapOf("login_step" to "login_req")
            )
        }
        // With null or "token", an existing session is reused. If there is no session, "token"
        // fails with LoginFail, while null falls through to login(null, false). Other strings go
        // to login(fromString(data), true), and a string that can't be parsed gives login(null,
        // true).
        when (data) {
            null, "token" -> {
                // 已有会话时直接复用
                val user = logicHandler.getCurrentSession()
                logger.log { "callLogin,currentUser - ${user?.uid}" }
                if (user != null) {
                    logicHandler.loginWithSession(user, data != null)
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

        logicHandler.login(data?.let { LoginAccount.fromString(it) }, data != null)
    }

    override fun onAttach(queue: EventQueue) {
    }

    override fun getObservers(): List<EventObserver<*>> = listOf()
}

/**
 * The hook of Login, Link and Unlink: while one runs, CanLogout is held (no logout starts); once
 * it is answered, CanLogout is sent again and waiting logouts go on.
 */
private fun eventHookCanNotLogout(target: EventTarget<*, *>?, meta: EventMeta?) {
    // A non-null target means a hooked event has started, so CanLogout is held. A null target
    // sends CanLogout again.
    if (target != null) EventBus.getEventQueue().endDispatch(EventType.CanLogout.ordinal)
    else EventBus.post(EventType.CanLogout.ordinal, null, true)
}
