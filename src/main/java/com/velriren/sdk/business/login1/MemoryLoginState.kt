/*
 * Keeps the signed-in user only in memory, in one atomic slot that saveUser fills, get reads,
 * remove clears and loadUser edits in place. Non-forced saves and loadUser lock on the instance,
 * so the read, uid compare and write happen as one step among locked callers.
 */
package com.velriren.sdk.business.login1

import kotlinx.atomicfu.atomic

class MemoryLoginState : UserStore {
    val loginState = atomic<UserDataWrapper?>(null)
    override fun saveUser(data: PlatformUserSelfData, forceReplace: Boolean): UserDataWrapper {
        // A forced save skips both the lock and the uid check, and always wraps a fresh user.
        if (forceReplace) {
            val u = LoginManagerPlatform.wrapUser(data)
            loginState.value = u
            return u
        } else {
            synchronized(this) {
                val oldUser = loginState.value
                if (oldUser == null || oldUser.uid != data.uid) {
                    val u = LoginManagerPlatform.wrapUser(data)
                    loginState.value = u
                    return u
                }
                PlatformUserSelfData.updateUser(oldUser, data)
                return oldUser
            }
        }
    }

    override fun get(): UserDataWrapper? {
        return loginState.value
    }

    override fun remove() {
        loginState.value = null
    }

    override fun loadUser(uid: String, fn: (UserDataWrapper?) -> Unit): Boolean {
        synchronized(this) {
            val oldUser = loginState.value
            if (oldUser != null && oldUser.uid == uid) {
                fn(oldUser)
                return true
            }
        }
        return false
    }
}
