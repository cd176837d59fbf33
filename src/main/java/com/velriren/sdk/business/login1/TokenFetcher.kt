/*
 * Requests a custom token from /sdk/user/token and posts the result on the event bus under the
 * caller's eventType. A disabled SDK, an HTTP error or a reply without content posts null.
 * Otherwise the content fields become a Data, with missing strings as empty and a missing time as
 * 0.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.util.JsonUtils

class TokenFetcher {

  fun requestToken(retry: Int, eventType: Int) {
    if (SdkCore.isDisabled()) {
      EventBus.post(eventType, null)
      return
    }
    val req = HttpRequest("POST", SdkCore.buildUrl("/sdk/user/token"), retry)
    // The request body is empty and the extra true argument of the user-info call is omitted; the
    // map handed back is ignored.
    ChargeApi.request(req, emptyMap(), 7) { e, httpResponse, _ ->
      handleTokenResponse(eventType, e, httpResponse)
    }
  }

  private fun handleTokenResponse(
    eventType: Int,
    e: com.velriren.sdk.common.http.HttpError?,
    httpResponse: HttpResponse?,
  ) {
    if (e != null) {
      EventBus.post(eventType, null)
      return
    }
    // Both !! assume that a response with parsed JSON is present whenever e is null.
    val data = JsonUtils.getObject(httpResponse!!.json.value!!, "content")
    if (data == null) {
      EventBus.post(eventType, null)
      return
    }
    val apiRegion = JsonUtils.getString(data, "api_region") ?: ""
    val country = JsonUtils.getString(data, "country") ?: ""
    val customToken =
      JsonUtils.getString(data, "firebase_custom_token") ?: ""
    val time = JsonUtils.getLong(data, "time") ?: 0L
    EventBus.post(
      eventType,
      Data(region = apiRegion, country = country,
                customToken = customToken, time = time)
    )
  }
  /**
   * Event payload for a successful token reply; region is taken from the api_region field.
   */
  data class Data(
    val region: String,
    val country: String,
    val customToken: String,
    val time: Long,
  )
}
