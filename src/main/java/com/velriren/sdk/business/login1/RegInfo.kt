/*
 * Holds a user's registration time and newness, and fills in missing parts from per-uid storage
 * entries.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.TimeUtil

data class RegInfo(val time: Long, val isClientTime: Boolean, val new: Boolean?) {
    fun isWithinDays(days: Int): Boolean {
        // A time in the future also counts as within. For days = 7 the window is 604,800,000 ms.
        return (TimeUtil.now() - time) <= (days * 86400 * 1000L)
    }

    fun resolveRegInfo(uid: String): RegInfo {
        // A time of 0 or less takes the stored per-uid time and stores now on first sight. For
        // example, with nothing stored this gives (now, true, true), and the next call gives the
        // same time with new = false.
        if (time <= 0) {
            val key = StorageKeys.regTimeKey(uid)
            var createTime = StorageManager.instance().getLong(key)
            var isNew = false
            if (createTime == 0L) {
                createTime = TimeUtil.now()
                StorageManager.instance().putLong(key, createTime)
                isNew = true
            }
            return RegInfo(createTime, true, isNew)
        } else if (new == null) {
            var isNew = false
            val key = StorageKeys.existedKey(uid)
            if (!StorageManager.instance().contains(key)) {
                StorageManager.instance().putBoolean(key, true)
                isNew = true
            }
            return RegInfo(time, isClientTime, isNew)
        } else {
            return this
        }
    }
}
