/*
 * Builds and sends calls to the SDK's server. The overload that takes a RequestContext adds the
 * session token and fills in the URL, then passes control to the base overload. The base overload
 * turns each non-null param into its wire form, adds time and device id, attaches the map to the
 * request and sends it through HttpClient with a retry predicate. The map handed to fn is the same
 * map passed to addParams, so the caller sees exactly what went out.
 */
package com.velriren.sdk.business

import android.net.ConnectivityManager
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.http.RequestContext
import com.velriren.sdk.common.http.httpRetryCheckErrorStatus
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.JsonUtils
import com.velriren.sdk.common.util.TimeUtil

/**
 * Calls of the SDK's server API. Every call sends its form params
 * plus "time" (seconds) and "did" (device id); a [HashedText] value goes out in its protected form.
 * fn gets the error or the response, and the params as sent (with "time" and "did").
 */
object ChargeApi {

    /**
     * type is the calling API's number (0..7), named in the log. A failed attempt is sent again up
     * to request.retry times when the error is retryable (no answer, or a 5xx); without network
     * that happens only when noNet is true.
     */
    fun request(
        request: HttpRequest,
        formParams: Map<String, Any?>,
        type: Int,
        noNet: Boolean = false,
        fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit,
    ) {
        // LinkedHashMap keeps the caller's param order and puts time and did last. A key whose
        // value is null is never sent.
        val sent = LinkedHashMap<String, Any>()
        for ((k, v) in formParams) {
            if (v != null) sent[k] = wireValue(v)
        }
        // Integer division turns milliseconds into whole seconds: 12345678 ms goes out as "12345".
        // Because time and did are set after the loop, they replace any caller params with the
        // same names.
        sent["time"] = (TimeUtil.now() / 1000).toString()
        sent["did"] = SdkCore.deviceInfo.deviceId
        request.addParams(sent)
        Logger3.debug { "api type=$type ${request.url}" }
        // The first lambda wraps fn so the caller also gets sent. The trailing lambda is asked
        // once per failed attempt to decide whether to try again.
        HttpClient.send(request, { error, response -> fn(error, response, sent) }) { error ->
            httpRetryCheckErrorStatus(error) && (noNet || hasNetwork())
        }
    }

    /** A call of path on client's server (unless request has a URL of its own), in client's session. */
    fun request(
        path: String,
        client: RequestContext,
        request: HttpRequest,
        formParams: Map<String, Any?>,
        type: Int,
        fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit,
    ) {
        val params = LinkedHashMap(formParams)
        // A null or empty token adds no session param, and the call goes out without one.
        if (!client.token.isNullOrEmpty()) params["session"] = client.token
        // A URL already set on request wins over the client's server.
        if (request.url.isEmpty()) request.url = client.buildUrl(path)
        request(request, params, type, false, fn)
    }

    /** Splits a server "data" string ("a,b,c") into its fields. */
    fun parseData(data: String): List<String> = data.split(",")

    /**
     * Strings, numbers and booleans pass through unchanged. Any other object, such as a list or
     * map, goes out as the string of its JSON element.
     */
    private fun wireValue(v: Any): Any = when (v) {
        is HashedText -> v.encoded
        is String, is Number, is Boolean -> v
        else -> JsonUtils.toJsonElement(v).toString()
    }

    private fun hasNetwork(): Boolean {
        // When no ConnectivityManager is available, the device counts as online, so retries are
        // not held back.
        val cm = ActivityHolder.appContext.getSystemService(ConnectivityManager::class.java) ?: return true
        return cm.activeNetwork != null
    }
}
