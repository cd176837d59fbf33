/*
 * Builds a fresh Client from the current session token and region on every read of client, with
 * nothing cached. A login or region change is therefore seen by the next call without any reset.
 */
package com.velriren.sdk.business

import com.velriren.sdk.common.http.RequestContext

/**
 * The API client of the user endpoints (/sdk/user1..4): the user's server session and region.
 */
object ClientHolder {
    val client: Client
        get() = Client(SdkCore.session.token.value, SdkCore.currentRegion())

    /** A client of one region's server, in the user's session. */
    class Client(token: String?, val region: String) : RequestContext(token, SdkCore.buildUrl(region, "")) {
        /** True when code names this client's region (the user's data is kept on this server). */
        fun containsRegion(code: String?): Boolean = !code.isNullOrEmpty() && code.take(2) == region.take(2)
    }
}
