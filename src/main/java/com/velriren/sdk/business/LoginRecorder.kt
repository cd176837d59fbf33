/*
 * Keeps the current login in separate atomic fields, so any thread can read or set a field without
 * a lock. A group of fields set together, as record and reset do, is not one atomic step. A reader
 * between two of those writes can therefore see a new userId next to the old token.
 */
package com.velriren.sdk.business

import com.velriren.sdk.business.login1.Account
import com.velriren.sdk.business.login1.RegInfo
import com.velriren.sdk.business.login1.UserDataWrapper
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

    /** Registration of the logged-in user (time, and whether it is new here). */
    val regInfo = atomic<RegInfo?>(null)

    /**
     * A login is any non-empty userId; token, name and role play no part. updateUser alone, in
     * device mode, therefore counts as logged in.
     */
    fun isLoggedIn(): Boolean = !userId.value.isNullOrEmpty()

    /** Takes the name, photo and registration of a user the SDK server logged in. */
    fun setUser(user: UserDataWrapper) {
        userName.value = user.getName()
        avatar.value = user.data.photo
        // regInfo is resolved against the user's uid, not against userId. userId itself is left
        // unchanged here.
        regInfo.value = user.getProfile().resolveRegInfo(user.getUid())
    }

    /** Records the device's own user (device login mode). */
    fun updateUser(uid: String, profile: RegInfo) {
        // Token, name and role keep whatever values they had.
        userId.value = uid
        regInfo.value = profile.resolveRegInfo(uid)
    }

    /** Records a user whose session was saved (device login mode); the region is the session's. */
    @Suppress("UNUSED_PARAMETER")
    fun saveLogin(uid: String?, canSwitchRegion: Boolean, user: Account) {
        userId.value = uid
        userName.value = user.getName()
        // When uid is null, userId becomes null and regInfo is resolved against an empty string.
        regInfo.value = user.getProfile().resolveRegInfo(uid.orEmpty())
    }

    /** Records a login: the user id, its session key (sent as token) and refresh token. */
    fun record(uid: String, sessionKey: String, refreshToken: String) {
        userId.value = uid
        token.value = sessionKey
        this.refreshToken.value = refreshToken
        // deviceId and appId are copied at login time, so the record keeps the values that were
        // current when the user logged in.
        deviceId.value = SdkCore.deviceInfo.deviceId
        appId.value = SdkCore.config.appId
    }

    /** Forgets the login and the role. */
    fun reset() {
        // Every field is cleared, role included, so a role left by the previous user never
        // attaches to the next one.
        listOf(userId, userName, token, refreshToken, avatar, level, deviceId, appId,
            roleId, roleName, serverId, roleLevel).forEach { it.value = null }
        regInfo.value = null
    }
}
