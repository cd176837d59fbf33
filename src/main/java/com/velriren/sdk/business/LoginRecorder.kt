package com.velriren.sdk.business

import kotlinx.atomicfu.atomic

/**
 * The current login ([SdkCore.loginRecorder]): ids and names of the logged-in user and the role
 * the game reported for it. Empty (null) while nobody is logged in.
 */
class LoginRecorder {
    val userId = atomic<String?>(null)
    val userName = atomic<String?>(null)
    val token = atomic<String?>(null)
    val refreshToken = atomic<String?>(null)
    val avatar = atomic<String?>(null)
    val level = atomic<String?>(null)
    val deviceId = atomic<String?>(null)
    val appId = atomic<String?>(null)

    val roleId = atomic<String?>(null)
    val roleName = atomic<String?>(null)
    val serverId = atomic<String?>(null)
    val roleLevel = atomic<String?>(null)

    fun isLoggedIn(): Boolean = !userId.value.isNullOrEmpty()

    /** Records a login: the user id, its session key (sent as token) and refresh token. */
    fun record(uid: String, sessionKey: String, refreshToken: String) {
        userId.value = uid
        token.value = sessionKey
        this.refreshToken.value = refreshToken
        deviceId.value = SdkCore.deviceInfo.deviceId
        appId.value = SdkCore.config.appId
    }

    /** Forgets the login and the role. */
    fun reset() {
        listOf(userId, userName, token, refreshToken, avatar, level, deviceId, appId,
            roleId, roleName, serverId, roleLevel).forEach { it.value = null }
    }
}
