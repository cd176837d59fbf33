/*
 * Fetches user info from the server after login and turns the reply into session changes and UI
 * effects. requestUserInfo first asks SimCountryDetector for a flag. sendUserInfoRequest then
 * posts that flag with the caller's params to /sdk/user/info and also fetches remote configs for
 * the server-opening toast. handleUserInfoResponse checks and parses the reply into Data, and
 * applyLoginInfo then runs on TaskExecutor to update the token, show a notice or post a ban,
 * trigger the login popup and post a RegionInfo. Failure paths post null to the caller's
 * eventType, except the content-data check, which schedules exit instead.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.JsonUtils
import com.velriren.sdk.common.util.exit
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.helper.dialog.NoticeDialog
import com.velriren.sdk.business.init.ConfigManager
import com.velriren.sdk.business.init.PopupManager
import com.velriren.sdk.business.init.model.ChargeType
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class LoginManager2 {
  /**
   * Parsed user-info reply; notice may be null, while the other strings default to empty in
   * handleUserInfoResponse.
   */
  data class Data(
    val api_region: String,
    val country: String,
    val token: String,
    val notice: String?,
    val title: String?,
    val is_force_notice: Boolean,
    val firstCharge: Boolean,
    val ban_user: Boolean
  )

  fun requestUserInfo(uid: String, params: Map<String, Any?>, retry: Int, eventType: Int) {
    /**
     * When the SDK is disabled, the caller still gets a null event, so its observer is not left
     * without a reply.
     */
    if (SdkCore.isDisabled()) {
      EventBus.post(eventType, null)
      return
    }
    logger.debug { "request start,uid=$uid" }
    SimCountryDetector.queryChinaFlag { simFlag ->
        sendUserInfoRequest(retry, params, eventType, this@LoginManager2, uid, simFlag)
    }
  }

  fun applyLoginInfo(uid: String, loginResult: Data, eventType: Int) {
    val session = SdkCore.session
    // If the session's user no longer matches uid, the reply is reported and dropped with a null
    // event.
    if (session.isUserChanged(uid)) {
      ErrorReporter.report(ErrorEvent("userInfoChanged"))
      EventBus.post(eventType, null)
      return
    }
    // An empty token keeps the current session token.
    if (loginResult.token.isNotEmpty()) {
      session.token.value = loginResult.token
    }

    // The counter is set to 0 only the first time a reply marks a first charge; an existing value
    // is left alone.
    if (!StorageManager.instance().contains("review_after_f_pay_count") &&
      loginResult.firstCharge
    ) {
      StorageManager.instance().putInt("review_after_f_pay_count", 0)
    }
    // Without a ban the notice shows as a dialog; with a ban it travels in a BanUser event
    // instead. A ban with an empty notice posts nothing.
    if (!loginResult.notice.isNullOrEmpty() && !loginResult.ban_user) {
      NoticeDialog(loginResult.title, loginResult.notice, loginResult.is_force_notice).show()
    }
    if (!loginResult.notice.isNullOrEmpty() && loginResult.ban_user) {
      EventBus.post(
        EventType.BanUser.ordinal,
        LoginManager.Companion.BanUser(
          loginResult.title,
          loginResult.notice,
          null,
          loginResult.is_force_notice,
        )
      )
    }
    if (ConfigManager.getConfig("login_popup") == "1") {
      Velriren_SDK.pushEvent("popup", mapOf("type" to "login"))
      PopupManager.send(ChargeType.LOGIN) {
        if (it.code == 1) BusinessUtil.loadAndChargeImage(it.url, it.jump, ChargeType.LOGIN)
      }
    }
    // Only the token platform forwards the region (LoginManager.onSetRegion).
    EventBus.post(EventType.SetRegion.ordinal, loginResult.api_region)
    // Posted last, so the observer gets the region only after the token, notice and popup
    // handling.
    EventBus.post(
      eventType,
      RegionInfo(loginResult.api_region, loginResult.country),
      true,
    )
  }

  companion object {

    private val logger = Logger2(LoginManager2::class)
    private fun sendUserInfoRequest(
      retry: Int,
      params: Map<String, Any?>,
      eventType: Int,
      loginManager2: LoginManager2,
      uid: String,
      simFlag: Int,
    ) {
      logger.debug { "getSimFlag=$simFlag" }
      // retry is the caller's value, which is Int.MAX_VALUE when called from BaseLoginTask.
      val req = HttpRequest("POST", SdkCore.buildUrl("/sdk/user/info"), retry)
      // flag is inserted first, so a "flag" key in params overrides it.
      val fullParams =
        mutableMapOf<String, Any?>("flag" to simFlag).apply { putAll(params) }
      ChargeApi.request(req, fullParams, 7, true) { e, result, map ->
        handleUserInfoResponse(eventType, loginManager2, uid, e, result, map)
      }
      // This runs alongside the user-info request, not after its reply.
      ConfigManager.fetchRemoteConfigs(::showServerOpening)
    }

    private fun handleUserInfoResponse(
      eventType: Int,
      loginManager2: LoginManager2,
      uid: String,
      e: com.velriren.sdk.common.http.HttpError?,
      httpResponse: HttpResponse?,
      params: Map<String, Any?>,
    ) {
      if (e != null) {
        EventBus.post(eventType, null)
        return
      }
      // Both !! assume that a response with parsed JSON is present whenever e is null.
      val json = httpResponse!!.json.value!!
      val data =
        JsonUtils.getObject(json, "content")
      if (data == null) {
        ErrorReporter.report(ErrorEvent("requestUserInfo_fail", "content empty"))
        EventBus.post(eventType, null)
        return
      }
      val contentData = JsonUtils.getString(data, "data")
      if (contentData != null) {
        // time comes from the map handed back by ChargeApi.request, not from the caller's params;
        // a missing key becomes the string "null".
        val time = params["time"].toString()
        val dataArray = ChargeApi.parseData(contentData)
        logger.debug { "handle,content[data]=$dataArray" }
        // Entry 0 must echo the request time, entry 1 (status) must be "1"
        if (dataArray.getOrNull(0) != time ||
          dataArray.getOrElse(1) { "1" } != "1") {
          ErrorReporter.report(
            ErrorEvent("userInfoHandleContent_fail", "data[status]!=1"))
          logger.warn { "exit" }
          // A missing status entry counts as "1". On a mismatch, the reply is reported, exit is
          // scheduled 3 seconds later, and nothing is posted to eventType.
          TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS), ::exit)
          return
        }
      }
      logger.debug { "handle,content=$data" }
      val apiRegion = JsonUtils.getString(data, "api_region") ?: ""
      val country = JsonUtils.getString(data, "country") ?: ""
      val token = JsonUtils.getString(data, "token") ?: ""
      val notice = JsonUtils.getString(data, "notice")
      val title = JsonUtils.getString(data, "notice_title") ?: ""
      val isForceNotice =
        JsonUtils.getLong(data, "is_force_notice", 0L) == 1L
      // A pd of 0 marks a first charge; an absent pd defaults to 1, which gives false.
      val isFirstCharge =
        JsonUtils.getLong(data, "pd", 1L) == 0L
      val isBanUser =
        JsonUtils.getLong(data, "ban_user", 0L) == 1L
      val loginResult =
        Data(apiRegion, country, token, notice, title, isForceNotice, isFirstCharge, isBanUser)
      // applyLoginInfo is handed to TaskExecutor rather than run inside the HTTP callback.
      TaskExecutor.execute { loginManager2.applyLoginInfo(uid, loginResult, eventType) }
    }

    private fun showServerOpening(flag: Int) {
      // A flag of 0 shows nothing; otherwise the server_opening config text is toasted if it is
      // non-empty.
      if (flag == 0) return
      val message = ConfigManager.getConfig("server_opening")
      if (message.isNotEmpty()) {
        BusinessUtil.showToastAsync(message)
      }
    }
  }
}
