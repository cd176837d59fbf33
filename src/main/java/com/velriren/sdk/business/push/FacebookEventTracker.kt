/*
 * Forwards SDK ad and account events to Facebook App Events through one shared logger. The
 * singleton from getInstance keeps the logger in a volatile field that stays null until initLogger
 * succeeds. Until then, each event method builds its Bundle, but the safe call skips logging
 * silently. initLogger also copies Facebook's anonymous device GUID into SdkCore.deviceInfo.did1.
 * Event values are converted with toString, so a missing key is sent as the text "null".
 */
package com.velriren.sdk.business.push

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter

internal class FacebookEventTracker : PushListener2 {
  companion object {
    private val instance = FacebookEventTracker()

    fun getInstance(): FacebookEventTracker {
      return instance
    }
  }

  /**
   * Volatile, so a logger set on one thread is seen by event calls on other threads.
   */
  @Volatile
  private var facebookLogger: AppEventsLogger? = null
  fun initLogger() {
    try {
      // With no current activity, the !! throws and is reported, leaving the logger null and did1
      // unchanged.
      AppEventsLogger.newLogger(ActivityHolder.currentActivity()!!).apply {
        facebookLogger = this
        SdkCore.deviceInfo.did1 =
          AppEventsLogger.getAnonymousAppDeviceGUID(ActivityHolder.activity!!)
      }
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  override fun onAdClick(event: Map<AdEventKey, Any>) {
    try {
      val paramsClick = Bundle()
      paramsClick.putString("ad_type", event.get(AdEventKey.AdFormat).toString())

      facebookLogger?.logEvent("AdClick", paramsClick)
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  override fun onLogin(event: Map<AdEventKey, Any>) {
    try {
      val params = Bundle()
      params.putString(
        "fb_registration_method",
        event.get(AdEventKey.UserMethod).toString()
      )
      params.putString("uid", event.get(AdEventKey.UserId).toString())
      facebookLogger?.logEvent("login", params)
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  override fun onAdRevenue(event: Map<AdEventKey, Any>) {
    try {
      val paramsOpen = Bundle()
      paramsOpen.putString("ad_type", event.get(AdEventKey.AdFormat).toString())
      // A missing or non-Double Value throws here, so no impression is logged, and the error is
      // reported.
      paramsOpen.putDouble("_valueToSum", event.get(AdEventKey.Value) as Double)
      paramsOpen.putString("fb_currency", event.get(AdEventKey.Currency).toString())
      facebookLogger?.logEvent("AdImpression", paramsOpen)
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  override fun onReg(event: Map<AdEventKey, Any>) {
    try {
      facebookLogger?.logEvent(
        "fb_mobile_complete_registration", Bundle().apply {
          putString(
            "fb_registration_method",
            event.get(AdEventKey.UserMethod).toString()
          )
          putString("uid", event.get(AdEventKey.UserId).toString())
          // Only the registration event carries the registration time.
          putString("regtime", event.get(AdEventKey.UserRegTime).toString())
        }
      )
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }
}
