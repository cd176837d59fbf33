/*
 * Drives the guest, third-party and token-based login flows, plus account linking, unlinking and
 * logout or deletion, and reports their outcomes through the manager and the EventBus. Most
 * asynchronous steps register a counted observer on the EventBus queue and then pass its id to a
 * request, so the reply comes back through that observer, often with a 3-second rescheduled retry.
 * Successful logins go through doLoginSelfSuccess or loginWithSession, which store the user in
 * session and then recordLogin. The loggedOut flag is shared by login and deleteAccount: deletion
 * sets it, and login mode 3 reads it to decide whether to show the type list.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ClientHolder
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.HashedText
import com.velriren.sdk.business.LangException
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.business.init.ConfigManager
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 登录流程：游客/第三方登录、账号关联与注销
 */
open class LoginCoordinator(@JvmField val manager: LoginManager) : BaseLoginTask() {

    /**
     * Holds the current user; every flow here reads it with get, updates it with loadUser or
     * saveUser, and clears it with remove.
     */
    @JvmField
    val session: UserStore = PersistentLoginState()

    /**
     * Read from storage on first access only. After that, deleteAccount writes to both this
     * in-memory flag and storage, so the two stay equal. Nothing in this class resets it to false.
     */
    @JvmField
    val loggedOut: Lazy<AtomicBoolean> = lazy {
        atomic(StorageProvider.getStorage(StorageManager).getBoolean(StorageKeys.loggedOutKey))
    }

    override fun getCachedInfo(): LoginManager = manager

    fun getLoggedOut(): AtomicBoolean = loggedOut.value

    fun unlinkThirdParty(type: LoginAccount) {
        // With no stored user, nothing is sent to the server and the Unlink event reports NotReady
        // at once.
        val user = getCurrentSession() as UserDataWrapper?
        if (user == null) {
            EventBus.post(EventType.Unlink.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }
        User1LoginHandler().unlink(type.name) { success, links ->
            if (success) {
                // The link list from the server replaces the stored one. The provider-side logout
                // and the Success event happen only if loadUser reports that the stored user was
                // updated.
                if (session.loadUser(user.getUid()) { it.data.links = links!! }) {
                    manager.store.logoutWithType(type)
                    EventBus.post(EventType.Unlink.ordinal, 1, ResultCode.Success.ordinal)
                } else {
                    EventBus.post(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
                }
            } else {
                EventBus.post(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
            }
        }
    }

    /**
     * 取可用的 token，没有则用 refresh token 重新请求
     */
    fun withValidIdToken(user: UserDataWrapper, tryCount: Int, function: (String?) -> Unit) {
        // A still-valid cached token skips the network entirely, and the callback runs
        // synchronously on the caller's thread.
        val accessToken = user.data.getValidIdToken()
        if (accessToken != null) {
            function(accessToken)
            return
        }
        // The observer is registered with tryCount and its id goes into the login request at the
        // end of the method. A null result with a real id reschedules the same request 3 seconds
        // later. An id of -1 stops retrying and hands null to the caller.
        val id = EventBus.getEventQueue().addCountedObserver(tryCount) { eventId: Int, data: PlatformUserSelfData?, _: EventHandlerContext ->
            if (data == null) {
                if (eventId == -1) {
                    function(null)
                } else {
                    TaskExecutor.schedule(3.toDuration(DurationUnit.SECONDS)) {
                        User1LoginHandler().login("token", mapOf("token" to user.data.token), 1, eventId)
                    }
                }
                return@addCountedObserver
            }
            // The refreshed fields are merged into the stored user before the new id token is
            // handed on. If loadUser returns false, the caller gets null even though the server
            // answered.
            if (session.loadUser(user.getUid()) { PlatformUserSelfData.updateUser(it, data) }) {
                function(data.idToken)
            } else {
                function(null)
            }
        }
        User1LoginHandler().login("token", mapOf("token" to user.data.token), 1, id)
    }

    fun deleteAccount(remote: Boolean, function: (Boolean) -> Unit) {
        // A local-only deletion: the user is marked logged out in memory and storage, the session
        // is dropped, and every configured non-guest provider is logged out. Guest is skipped
        // because it has no provider session.
        if (!remote) {
            loggedOut.value.value = true
            StorageProvider.getStorage(StorageManager).putBoolean(StorageKeys.loggedOutKey, true)
            session.remove()
            for (it in SdkCore.config.loginTypes.value) {
                val loginType = LoginAccount.fromString(it)
                if (loginType != null && loginType != LoginAccount.guest) {
                    manager.store.logoutWithType(loginType)
                }
            }
            function(true)
            return
        }
        // The uid is captured before the request because session.remove further down clears the
        // user that the recorder would otherwise describe.
        val uid = SdkCore.loginRecorder.userId.value
        ChargeApi.request(
            "/sdk/user1/del", ClientHolder.client,
            HttpRequest("POST", "", 1), emptyMap(), 7
        ) { error, response, _ ->
            if (error != null) {
                TaskExecutor.post { function(false) }
                return@request
            }
            // When this config value is "1", the response body is not read at all and no delete
            // token is stored or removed; only the same local cleanup as the non-remote path runs.
            if (ConfigManager.getConfig("not_del_directly") == "1") {
                loggedOut.value.value = true
                StorageProvider.getStorage(StorageManager).putBoolean(StorageKeys.loggedOutKey, true)
                session.remove()
                for (it in SdkCore.config.loginTypes.value) {
                    val loginType = LoginAccount.fromString(it)
                    if (loginType != null && loginType != LoginAccount.guest) {
                        manager.store.logoutWithType(loginType)
                    }
                }
                function(true)
                return@request
            }
            // A token in response.content is kept against the uid; a missing or empty one removes
            // any earlier saved token for that uid.
            val json = response!!.json.value!!
            val content = JsonUtils.getObject(json, "content")
            val token = if (content != null) JsonUtils.getString(content, "token") else null
            if (!token.isNullOrEmpty()) {
                User1LoginHandler.saveDeleteToken(uid!!, token)
            } else {
                User1LoginHandler.removeDeleteToken(uid!!)
            }
            loggedOut.value.value = true
            StorageProvider.getStorage(StorageManager).putBoolean(StorageKeys.loggedOutKey, true)
            session.remove()
            // The provider logouts and the callback are posted to the executor here, unlike the
            // other two cleanup paths, which call them directly on the response thread.
            TaskExecutor.post {
                for (it in SdkCore.config.loginTypes.value) {
                    val loginType = LoginAccount.fromString(it)
                    if (loginType != null && loginType != LoginAccount.guest) {
                        manager.store.logoutWithType(loginType)
                    }
                }
                function(true)
            }
        }
    }

    override fun logout(force: Boolean, fn: (Boolean) -> Unit) {
        // The platform confirmation comes first. A refusal returns false without touching any
        // state, and force also decides whether deleteAccount takes the remote path.
        LoginManagerPlatform.confirmResult(force) { confirmed ->
            if (!confirmed) {
                fn(confirmed)
            } else {
                deleteAccount(force, fn)
            }
        }
    }

    override fun resumeLogin(flag: Boolean) {
        // With no stored user, the manager is re-initialized and told the login failed instead of
        // attempting a token refresh.
        val user = session.get()
        if (user == null) {
            ErrorReporter.report(ErrorEvent("handleLogged_fail", "user empty"))
            manager.initialize()
            manager.handleLoginResult()
            return
        }
        // A true flag allows a single token request, and false allows three.
        withValidIdToken(user, if (flag) 1 else 3) { msg ->
            if (msg == null) {
                manager.initialize()
                manager.handleLoginResult()
            } else {
                manager.handleLoginSuccess(sid = msg)
            }
        }
    }

    override fun getCurrentSession(): Account? {
        return session.get()
    }

    override fun loginWithSession(user: Account, flag: Boolean) {
        // The cast requires the Account to be a UserDataWrapper. A failed refresh only reports the
        // result and, unlike resumeLogin, does not re-initialize the manager.
        withValidIdToken(user as UserDataWrapper, if (flag) 1 else 3) { msg ->
            if (msg == null) {
                manager.handleLoginResult()
                return@withValidIdToken
            }
            // recordLogin runs before handleLoginSuccess, so the recorder already holds the uid
            // and tokens when success is reported.
            recordLogin(user, "token")
            manager.handleLoginSuccess(sid = msg)
            doRequestUserInfo(user.getUid())
        }
    }

    override fun switchAccount(priorType: LoginAccount?) {
        // With no preferred type, the user picks from every configured type that
        // LoginAccount.fromString recognises. A null pick ends the flow with LoginCancel when
        // isCancelled is true and LoginNoSupport otherwise.
        if (priorType == null) {
            val showList = arrayListOf<LoginAccount>()
            for (it in SdkCore.config.loginTypes.value) {
                val loginType = LoginAccount.fromString(it)
                if (loginType != null) {
                    showList.add(loginType)
                }
            }
            LoginManagerPlatform.showLoginButtonsDialog(showList) { type, isCancelled ->
                if (type == null) {
                    manager.handleLoginResult(
                        true,
                        if (isCancelled == true) ResultCode.LoginCancel else ResultCode.LoginNoSupport
                    )
                } else {
                    // Account switching always passes forceThirdParty, so the later success path
                    // logs out the other providers and resets the recorder.
                    doLogin(type, 1, true)
                }
            }
            return
        }
        doLogin(priorType, 1, true)
    }

    override fun login(priorType: LoginAccount?, withDialog: Boolean) {
        // Configured names that fromString cannot parse are dropped, so the list may be empty;
        // each mode then falls back to guest.
        val typeList = arrayListOf<LoginAccount>()
        for (it in SdkCore.config.loginTypes.value) {
            val loginType = LoginAccount.fromString(it)
            if (loginType != null) {
                typeList.add(loginType)
            }
        }

        // Mode 2 always shows the list, mode 3 shows it only after a logout, and any other mode
        // logs in straight away. In modes 2 and 3, dismissing the list without a choice logs in
        // with the first configured type instead of failing.
        when (SdkCore.config.loginMode) {
            2 -> {
                val defaultType = typeList.firstOrNull() ?: LoginAccount.guest
                LoginManagerPlatform.showLoginButtonsDialog(typeList) { type, _ ->
                    doLogin(type ?: defaultType, 1)
                }
            }

            3 -> {
                val defaultType = typeList.firstOrNull() ?: LoginAccount.guest
                if (loggedOut.value.value) {
                    // 推出列表登录选择
                    LoginManagerPlatform.showLoginButtonsDialog(typeList) { type, _ ->
                        doLogin(type ?: defaultType, 1)
                    }
                    return
                }
                // Without a dialog the retry count is Int.MAX_VALUE. doLogin caps it at 3 for
                // third-party types but passes it unchanged to the guest token request.
                doLogin(defaultType, if (withDialog) 1 else Int.MAX_VALUE)
            }

            else -> {
                val tryCount = if (withDialog) 1 else Int.MAX_VALUE
                // An explicit priorType wins over the configuration; otherwise the first parsed
                // type is used, then guest.
                val type = priorType ?: typeList.firstOrNull() ?: LoginAccount.guest
                doLogin(type, tryCount)
            }
        }
    }

    // 以type进行登录
    fun doLogin(type: LoginAccount, tryCount: Int, forceThirdParty: Boolean = false) {
        if (type == LoginAccount.guest) {
            loginAsGuest(tryCount, forceThirdParty)
            return
        }
        // The cap turns Int.MAX_VALUE into 3 and keeps a count of 1 as 1, so non-guest logins
        // never make more than three rounds.
        loginWithRetries(type, minOf(tryCount, 3), forceThirdParty)
    }

    // 游客登录
    fun loginAsGuest(tryCount: Int, forceThirdParty: Boolean) {
        val queue = EventBus.getEventQueue()

        // The observer takes a single result: null means failure and is reported to the manager,
        // while user data finishes the login as guest.
        val id = queue.addCountedObserver(1) { _: Int, v: PlatformUserSelfData?, _: EventHandlerContext ->
            if (v == null) {
                manager.handleLoginResult(forceThirdParty)
            } else {
                doLoginSelfSuccess(v, LoginAccount.guest, forceThirdParty)
            }
        }
        User1LoginHandler().requestToken(tryCount, id)
    }

    fun saveLastAccount(token: String, uid: String) {
        User1LoginHandler.saveSession(token, uid)
    }

    /**
     * Provider authorization and the server login share one observer id. attempts is only touched
     * from the observer, and received records whether the provider ever returned params.
     */
    fun loginWithRetries(type: LoginAccount, tryCount: Int, forceThirdParty: Boolean) {
        var attempts = 0
        val received = atomic(0)
        val request: (Int) -> Unit = { eventId ->
            manager.store.loginWithType(type) authorize@{ params, error ->
                if (params == null) {
                    // A failed authorization is posted as a Throwable under the same id. The
                    // observer below reads it as an error only while received is still 0.
                    EventBus.post(eventId, error ?: Exception("no data"), true)
                    return@authorize
                }
                received.value = 1
                val customToken = params["custom_token"]
                // A non-empty custom_token already carries the user data, so the server login call
                // is skipped and the parsed data is posted directly.
                if (!customToken.isNullOrEmpty()) {
                    val data = PlatformUserSelfData.fromJson(customToken)
                    if (data == null) {
                        ErrorReporter.report(Exception("params[custom_token] invalid"))
                        EventBus.post(eventId, null)
                        return@authorize
                    }
                    logger.log { "doLoginThirdParty custom_token data=$data" }
                    try {
                        // Types 0 and 2 save the session and post at once. Type 1 posts only after
                        // the user confirms through BusinessUtil.runWhenAllowed, and a refusal
                        // posts null, which ends as a failed login.
                        when (data.identityType) {
                            0 -> {
                                saveLastAccount(data.token, data.uid)
                                EventBus.post(eventId, data)
                            }

                            1 -> {
                                // 需先弹出冷却提示，由用户确认
                                TaskExecutor.post {
                                    BusinessUtil.runWhenAllowed { confirmed ->
                                        if (confirmed) {
                                            saveLastAccount(data.token, data.uid)
                                            EventBus.post(eventId, data)
                                        } else {
                                            logger.log { "Cooling tips dialog select cancel" }
                                            EventBus.post(eventId, null)
                                        }
                                    }
                                }
                            }

                            2 -> {
                                saveLastAccount(data.token, data.uid)
                                EventBus.post(eventId, data)
                            }
                        }
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                        EventBus.post(eventId, null)
                    }
                    return@authorize
                }
                // Without a custom token, the provider params go to the server login with the
                // capped retry count and the same observer id.
                User1LoginHandler().login(type.name, params, tryCount, eventId)
            }
        }
        request(
            EventBus.getEventQueue().addCountedObserver(tryCount) { id: Int, result: Any?, context: EventHandlerContext ->
                if (received.value == 0) {
                    val error = result as Throwable
                    // Errors are reported on attempts 1, 51, 101 and so on. For example, the 52nd
                    // failure gives 52 % 50 == 2, so it is not reported.
                    if (++attempts % 50 == 1) {
                        ErrorReporter.report(
                            ErrorEvent("serverThirdParty_fail", "attempt=$attempts,${error.message}")
                        )
                    }
                    // A real id means retries remain, so the whole authorization is rerun after 3
                    // seconds. At -1 the manager gets the error's langText when the error is a
                    // LangException.
                    if (id != -1) {
                        TaskExecutor.schedule(3.toDuration(DurationUnit.SECONDS)) {
                            request(id)
                        }
                    } else if (error is LangException) {
                        manager.handleLoginResult(forceThirdParty, error.langText)
                    } else {
                        manager.handleLoginResult(forceThirdParty)
                    }
                } else {
                    // Once params were received, the outcome is final: clearBucket is called for
                    // this id before handling the result.
                    context.eventQueue.clearBucket(id)
                    if (result == null) {
                        manager.handleLoginResult(forceThirdParty)
                        return@addCountedObserver
                    }
                    doLoginSelfSuccess(result as PlatformUserSelfData, type, forceThirdParty)
                }
            }
        )
    }

    fun doLoginSelfSuccess(v: PlatformUserSelfData, type: LoginAccount, isThirdParty: Boolean = false) {
        // The second argument is true for every type except guest.
        val userWrapper = session.saveUser(v, type != LoginAccount.guest)

        // For a third-party or forced login, every other configured non-guest provider is logged
        // out, as well as the one just used, and the login recorder is reset before the new user
        // is recorded.
        if (isThirdParty) {
            for (it in SdkCore.config.loginTypes.value) {
                val loginType = LoginAccount.fromString(it)
                if (loginType != null && loginType != LoginAccount.guest && loginType != type) {
                    manager.store.logoutWithType(loginType)
                }
            }
            SdkCore.loginRecorder.reset()
        }

        LoginManagerPlatform.onUserType(v, type)
        recordLogin(userWrapper, type.name)
        manager.handleLoginSuccess(isThirdParty, v.idToken)

        TaskExecutor.execute {
            // The extra info is built only when the client does not list the user's status region.
            // It packs uid, name, photo, email and links into JSON wrapped in HashedText;
            // otherwise null is passed.
            val info = if (!ClientHolder.client.containsRegion(userWrapper.getStatus().region)) {
                val map = mapOf(
                    "u" to JsonPrimitive(userWrapper.getUid()),
                    "n" to JsonPrimitive(userWrapper.name),
                    "p" to JsonPrimitive(userWrapper.getPhoto()),
                    "e" to JsonPrimitive(userWrapper.data.email),
                    "lk" to JsonPrimitive(userWrapper.data.links)
                )
                HashedText(JsonObject(map).toString())
            } else {
                null
            }
            doRequestUserInfo(userWrapper.getUid(), null, info)
        }
    }

    fun recordLogin(user: UserDataWrapper, loginType: String) {
        val uid = user.getUid()
        logger.log { "doSomethingWhenSuccess,uid=$uid,regionInfo=${user.getStatus()}" }
        val recorder = SdkCore.loginRecorder
        // The recorder receives the uid, the id token and the session token, then the user object,
        // before the login event is reported under loginType.
        recorder.record(uid, user.data.idToken, user.data.token)
        recorder.setUser(user)
        manager.reportLoginEvent(loginType)
    }

    fun linkThirdParty(type: LoginAccount) {
        val user = getCurrentSession() as UserDataWrapper?
        if (user == null) {
            EventBus.post(EventType.Link.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }
        // A type name already in the user's permissions counts as linked, and Success is posted
        // without contacting the provider or the server.
        if (user.getPermissions().contains(type.name)) {
            logger.log { "linked already-$type" }
            EventBus.post(EventType.Link.ordinal, 1, ResultCode.Success.ordinal)
            return
        }
        manager.store.loginWithType(type) authorize@{ params, error ->
            if (params == null) {
                ErrorReporter.report(
                    ErrorEvent("link_serverThirdParty_fail", error?.message ?: "no error")
                )
                EventBus.post(EventType.Link.ordinal, 0, ResultCode.Fail.ordinal)
                return@authorize
            }
            User1LoginHandler().link(type.name, params) { code, v ->
                val linkEvent = when (code) {
                    1 -> {
                        // On code 1 the server's user data is merged into the stored user. Success
                        // also requires loadUser to return true.
                        if (session.loadUser(user.getUid()) { PlatformUserSelfData.updateUser(user, v!!) }) {
                            ResultCode.Success.ordinal
                        } else {
                            ResultCode.Fail.ordinal
                        }
                    }

                    2 -> {
                        // 已与其他账号关联
                        manager.store.logoutWithType(type)
                        ResultCode.LinkAlready.ordinal
                    }

                    else -> {
                        ResultCode.Fail.ordinal
                    }
                }
                // The server's raw code is posted as the second value, so a caller receives 1, 2
                // or any other code next to the mapped ResultCode.
                EventBus.post(EventType.Link.ordinal, code, linkEvent)
            }
        }
    }
}
