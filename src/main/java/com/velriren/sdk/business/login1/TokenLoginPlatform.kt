/*
 * Handles device-based login: the user is identified by a session cached in storage, or on first
 * use by one derived from the device id and saved. login records that session, signals success,
 * and then requests a token. When the token result arrives with data, the session gets its region
 * and country, is stored again, and user info is requested. The volatile user field is also filled
 * lazily by getCurrentSession.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.TimeUtil

class TokenLoginPlatform(val manager: LoginManager) : BaseLoginTask() {
    @Volatile
    var user: CachedUserSession? = null

    fun loadCachedUser(readOnly: Boolean): CachedUserSession? {
        val cachedStorage = StorageProvider.getStorage(StorageManager)
        val str = cachedStorage.getString(StorageKeys.deviceUidKey)

        // Stored as "loginTime^userId^region^country"
        if (!str.isNullOrEmpty()) {
            // At least a time and a user id are needed. For example, "5^u1^^" gives user u1 at
            // time 5, and an unparsable time falls back to now. Region parts are not restored
            // here.
            val split: List<String> = str.split("^")
            if (split.size >= 2 && split[0].isNotEmpty() && split[1].isNotEmpty()) {
                return CachedUserSession(split[1], split[0].toLongOrNull() ?: TimeUtil.now(), false)
            }
        }
        // With readOnly set, callers can check for a cached session without creating one.
        if (readOnly) {
            return null
        }
        val cachedUser = CachedUserSession(LoginManagerPlatform.AccountLoginPlatform.transformString(SdkCore.deviceInfo.deviceId), TimeUtil.now(), true)
        cachedUser.saveToStorage()
        return cachedUser
    }

    override fun resumeLogin(flag: Boolean) {
        manager.handleLoginSuccess()
    }

    override fun login(
        loginType: LoginAccount?,
        flag: Boolean
    ) {
        logger.info { loginStartMessage() }

        // With readOnly false a session is always returned, so this !! cannot fail.
        val user = loadCachedUser(readOnly = false)!!
        this.user = user

        SdkCore.loginRecorder.updateUser(user.userId, user.getProfile())
        manager.handleLoginSuccess()
        manager.reportLoginEvent("device")
        registerLoginEvent()
        EventBus.post(EventType.PushRoleData.ordinal)
    }

    fun registerLoginEvent() {
        logger.info { requestUserTokenMessage() }
        // The observer is registered with a count of 1. A null payload clears the source's bucket
        // instead of updating the user.
        val observerId = EventBus.getEventQueue().addCountedObserver(1) { sourceId, args: Any?, ctx ->
            if (args == null) {
                ctx.eventQueue.clearBucket(sourceId)
            } else {
                val data = args as TokenFetcher.Data

                val user = user
                // setState saves the region into storage before storeUser records the login.
                user!!.setState(RegionInfo(data.region, data.country))
                storeUser(user, null, canSwitchRegion = false)
                doRequestUserInfo(SdkCore.loginRecorder.userId.value!!)
            }
        }
        // The observer id is passed so the token result is delivered to the observer above.
        TokenFetcher().requestToken(Int.MAX_VALUE, observerId)
    }

    override fun getCachedInfo(): LoginManager {
        return manager
    }

    override fun switchAccount(loginType: LoginAccount?) {
        // Account switching is not offered, so a LoginNoSupport result is posted instead.
        EventBus.post(EventType.SwitchAccount.ordinal, 0, ResultCode.LoginNoSupport.ordinal)
    }


    fun storeUser(user: Account, loginMethod: String?, canSwitchRegion: Boolean) {
        val uid = PlatformInfoRepository.toUid(user.getUid())
        logger.info { describeSuccess(uid, user) }

        // canSwitchRegion is false for device logins and true for token sessions.
        SdkCore.loginRecorder.saveLogin(uid, canSwitchRegion, user)
        if (loginMethod != null) {
            manager.reportLoginEvent(loginMethod)
        }
    }

    override fun getCurrentSession(): Account? {
        user?.let { return it }
        // The lookup is read-only, so a missing cache gives null rather than creating a session.
        user = loadCachedUser(true)
        return user
    }

    override fun logout(flag: Boolean, callback: Function1<Boolean, Unit>) {
        callback(true)
    }

    override fun loginWithSession(
        user1: Account,
        flag: Boolean
    ) {
        storeUser(user1, "token", canSwitchRegion = true)
        val value = SdkCore.loginRecorder.userId.value!!
        manager.handleLoginSuccess()
        doRequestUserInfo(value, user1)
        EventBus.post(EventType.PushRoleData.ordinal)
    }


    companion object {

        private fun loginStartMessage() = "login start"

        private fun requestUserTokenMessage() = "requestUserToken start"

        fun describeSuccess(uid: String?, regionInfo: Account): String {
            val currentStatus = regionInfo.getStatus()
            return "doSomethingWhenSuccess,uid=${uid},regionInfo=${currentStatus}"
        }
    }

}
