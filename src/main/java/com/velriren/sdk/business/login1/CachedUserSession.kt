/*
 * Keeps a device-based login session as an Account and saves it in storage as one caret-joined
 * string under the device uid key. Region and country start unset. setState records them and
 * rewrites the stored string at once, so the saved form keeps up with the in-memory state.
 * TokenLoginPlatform reads this string back to rebuild the session.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.storage.StorageManager

class CachedUserSession(
    val userId: String,
    val loginTime: Long,
    val fromLocal: Boolean
) : Account {
    private var regionInfo: RegionInfo? = null

    override fun getUid(): String {
        return userId
    }

    override fun getProfile(): RegInfo {
        return RegInfo(loginTime, true,fromLocal)
    }

    override fun getPermissions(): List<String> {
        return emptyList()
    }

    override fun getStatus(): RegionInfo {
        // Before setState runs, this returns a RegionInfo with both fields null rather than null.
        return regionInfo ?: RegionInfo(null, null)
    }

    override fun getPhoto() = ""

    override fun getName() = ""

    // Format: loginTime^userId^region^country
    override fun toString(): String {
        // The property is copied to a local so both reads see one value. With no region set, this
        // gives, for example, "5^u1^^".
        val regionInfo = regionInfo
        return "$loginTime^$userId^${regionInfo?.region ?: ""}^${regionInfo?.country ?: ""}"
    }

    fun saveToStorage() {
        val storage = StorageProvider.getStorage(StorageManager)
        val str = toString()

        storage.putString(StorageKeys.deviceUidKey, str)
    }
    override fun setState(region: RegionInfo) {
      regionInfo = region
        saveToStorage()
    }
}
