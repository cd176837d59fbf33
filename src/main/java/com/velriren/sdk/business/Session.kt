/*
 * Holds the session token and the charge label. User id and region are read from, or written to,
 * SdkCore's login record and regionInfo, so Session keeps no copy of them. update therefore
 * changes the region that currentRegion and ClientHolder use on the next read.
 */
package com.velriren.sdk.business

import com.velriren.sdk.business.login1.RegionInfo
import kotlinx.atomicfu.atomic

/**
 * The server session of the logged-in user ([SdkCore.session]): the token /sdk/user/info gave and
 * the label charges carry.
 */
class Session {
    val token = atomic<String?>(null)

    val chargeLabel = atomic("")

    fun userId(): String = SdkCore.loginRecorder.userId.value.orEmpty()

    /** True when uid is no longer the logged-in user (an answer for it must be dropped). */
    fun isUserChanged(uid: String): Boolean = SdkCore.loginRecorder.userId.value != uid

    fun update(region: RegionInfo) {
        SdkCore.regionInfo.value = region
    }
}
