package com.velriren.sdk.business

import com.velriren.sdk.common.http.RequestContext

/**
 * The API client of the user endpoints (/sdk/user1..4): the user's session token and region.
 */
object ClientHolder {
    val client: RequestContext
        get() = RequestContext(SdkCore.session.token.value, SdkCore.currentRegion())
}
