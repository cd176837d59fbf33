/*
 * Sends a free-text message to the app event endpoint as an "rlog" event. It packs device info,
 * app id and user id with the message into JSON and puts the result in the "x" query parameter.
 * The path constants name the endpoints.
 */
package com.velriren.sdk.business.push

import android.net.Uri
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.util.JsonUtils

object RemoteLogReporter {
  const val START_PATH = "/flowsdk/start"
  const val EVENT_PATH = "/flowsdk/event"
  const val AD_PATH = "/flowsdk/ad"
  const val APP_EVENT_PATH = "/flowapp/event"

  const val QUERY_PARAM_KEY = "x"

  fun sendLog(msg: String) {
    val d = mapOf("did" to SdkCore.deviceInfo.deviceId, "pkgv" to SdkCore.deviceInfo.getPkgVersion(), "os" to SdkCore.deviceInfo.osName)
    // An absent user id is sent as an empty string.
    val mp = mutableMapOf<String, Any>("di" to d, "appid" to SdkCore.config.appId, "uid" to (SdkCore.loginRecorder.userId.value ?: ""))
    mp["event"] = "rlog"
    mp["data"] = mapOf("m" to msg)

    // Uri.encode percent-escapes the JSON so it can sit in a query string.
    val x = Uri.encode(JsonUtils.toJsonElement(mp).toString())
    val logUrl = SdkCore.buildUrl("$APP_EVENT_PATH?$QUERY_PARAM_KEY=$x")
    // The response and any error are ignored.
    HttpClient.send(HttpRequest("GET", logUrl), { _, _ -> })
  }
}
