package com.velriren.sdk.business.push

import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.UrlBuilder
import com.velriren.sdk.common.util.JsonUtils

object RemoteLogReporter {
  const val START_PATH = "/flowsdk/start"
  const val EVENT_PATH = "/flowsdk/event"
  const val AD_PATH = "/flowsdk/ad"
  const val APP_EVENT_PATH = "/flowapp/event"

  const val QUERY_PARAM_KEY = "x"

  fun sendLog(msg: String) {
    val d = mapOf("did" to SdkCore.deviceInfo().deviceId(), "pkgv" to SdkCore.deviceInfo().packageVersion(), "os" to SdkCore.deviceInfo().osName())
    // A null user id is sent as an empty string.
    val mp = mutableMapOf<String, Any>("di" to d, "appid" to SdkCore.appInfo().appId(), "uid" to (SdkCore.userInfo().userId() ?: ""))
    mp["event"] = "rlog"
    mp["data"] = mapOf("m" to msg)

    // The whole JSON body is URL-encoded so it travels as the single "x" query parameter.
    val x = UrlBuilder.encode(JsonUtils.toJson(mp).toString())
    val logUrl = SdkCore.buildUrl("$APP_EVENT_PATH?$QUERY_PARAM_KEY=$x")
    HttpClient.get(logUrl)
  }
}
