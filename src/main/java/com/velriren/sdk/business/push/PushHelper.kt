/*
 * Sends a data string to a configured payload endpoint and supplies the list of event trackers.
 * reportData sends a GET through HttpClient with the data as the "x" parameter, and onResponse
 * only logs the outcome under the tag "debugPushAdmin". getHandlers lists the trackers that
 * receive each event.
 */
package com.velriren.sdk.business.push

import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.toRequestUrl

internal class PushHelper {
  companion object {
    fun reportData(data: String) {
      // Data is sent only when Admob is disabled and a payload URL is configured; otherwise it is
      // dropped.
      val adNetwork = BusinessUtil.isAdmobEnabled(ActivityHolder.appContext)
      if (!adNetwork && AppConfig.payload.isNotEmpty()) {
        val url = AppConfig.payload.toRequestUrl()
        val hrq = HttpRequest("GET", url, 3)
        hrq.addParams(
          mapOf(
            "x" to data
          )
        )
        // The outcome only reaches the log; neither failure nor success is returned to the caller.
        HttpClient.send(hrq, this::onResponse)
      }
    }

    private fun onResponse(err: HttpError?, rsp: HttpResponse?) {
      if (err != null) {
        Logger3.error(tag = "debugPushAdmin") {
          describeRequestFailure(err)
        }
      } else {
        Logger3.debug(tag = "debugPushAdmin") {
          Companion.describeRequestSuccess()
        }
      }
    }

    /**
     * The braces are literal text, so a failure reads like "request fail,err={<error>}".
     */
    private fun describeRequestFailure(err: HttpError?) = "request fail,err={$err}"
    private fun describeRequestSuccess() = "request succ"

    /**
     * AppsFlyerEventTracker and PushListener are created anew on each call, while the Facebook and
     * Firebase trackers are shared singletons, so their initialized state carries over.
     */
    fun getHandlers(): List<PushListener2> {
      return listOf(
        AppsFlyerEventTracker(),
        PushListener(),
        FacebookEventTracker.getInstance(),
        FirebaseEventTracker.getInstance()
      )
    }
  }
}
