/*
 * Adapts platform user data to the Account interface. Region updates through setState are ignored.
 */
package com.velriren.sdk.business.login1

open class UserDataWrapper(val data: PlatformUserSelfData) : Account {
    override fun setState(region: RegionInfo) {

    }
    override fun getUid(): String {
      return data.uid
    }

    override fun getProfile(): RegInfo {
       return data.toTokenExpiry()
    }

    override fun getPermissions(): List<String> {
        val links = data.links
        // An empty links string gives an empty list. Otherwise the string is split on commas, so
        // "a,b" becomes [a, b].
        if (links.isEmpty()) {
            return emptyList()
        }
        return links.split(',')
    }
    override fun getStatus(): RegionInfo {
        // Throws if platformInfo is null.
        return data.platformInfo!!
    }
    override fun getPhoto(): String {
        return data.photo
    }

    override fun getName(): String {
        return data.name
    }
}
