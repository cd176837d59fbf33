/*
 * Keeps the signed-in user in an atomic slot backed by one storage entry. The entry is read back
 * lazily on the first get, and the string form of the user data is written on each save and each
 * loadUser edit. Slot and storage writes happen under the instance lock, so the two stay in step.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.storage.StorageManager
import kotlinx.atomicfu.atomic

class PersistentLoginState : UserStore {
    /**
     * There is one key per AppConfig.crashReporter value, prefixed with "user_".
     */
    private val storageKey = "user_" + AppConfig.crashReporter
    val loginState = atomic<UserDataWrapper?>(null) //登录状态
    fun loadFromStorage() {
        val jsonStr = StorageManager.instance().getString(storageKey)
        // Missing or empty storage, or a string that fromJson rejects, leaves the current slot
        // untouched rather than clearing it.
        if (jsonStr.isNullOrEmpty()) {
            return
        }
        val loadedSelfData = PlatformUserSelfData.fromJson(jsonStr)
        if (loadedSelfData != null) {
            loginState.value = LoginManagerPlatform.wrapUser(loadedSelfData)
        }
    }

    override fun get(): UserDataWrapper? {

        // The unlocked check skips the lock once a user is held, and the second check stops two
        // threads from both reading storage. While storage is empty, every call still takes the
        // lock and reads again.
        if (loginState.value == null) {
            synchronized(this) {
                if (loginState.value == null) {
                    loadFromStorage()
                }
            }
        }
        return loginState.value
    }

    override fun remove() {
        synchronized(this) {
            loginState.value = null
            StorageManager.instance().remove(storageKey)
        }
    }

    override fun saveUser(data: PlatformUserSelfData, forceReplace: Boolean): UserDataWrapper {
        if (forceReplace) {
            synchronized(this) {
                val u = LoginManagerPlatform.wrapUser(data)
                loginState.value = u
                StorageManager.instance().putString(storageKey, data.toString())
                return u
            }
        } else {
            synchronized(this) {
                // Reloads the stored copy first, so the uid match is made against what storage
                // holds.
                loadFromStorage()
                val oldUser = loginState.value
                if (oldUser == null || oldUser.uid != data.uid) {
                    val u = LoginManagerPlatform.wrapUser(data)
                    loginState.value = u
                    StorageManager.instance().putString(storageKey, data.toString())
                    return u
                }
                PlatformUserSelfData.updateUser(oldUser, data)
                StorageManager.instance().putString(storageKey, oldUser.data.toString())
                return oldUser
            }
        }
    }

    override fun loadUser(uid: String, fn: (UserDataWrapper?) -> Unit): Boolean {
        synchronized(this) {
            // Only the in-memory slot is checked, so before any get or save has filled it this
            // returns false without calling fn.
            val oldUser = loginState.value
            if (oldUser != null && oldUser.uid == uid) {
                fn(oldUser)
                StorageManager.instance().putString(storageKey, oldUser.data.toString())
                return true
            }
        }
        return false
    }
}
