package com.velriren.sdk.common.http

/**
 * Who a request is sent for (token) and where (baseUrl): ChargeApi builds the full URL from it
 * and a path.
 */
open class RequestContext(val token: String?, val baseUrl: String) {
    fun buildUrl(path: String): String = baseUrl.trimEnd('/') + path
}
