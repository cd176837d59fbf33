/*
 * Forwards SDK ad and account events to AppsFlyer and sets up the AppsFlyer library at startup.
 * initAppsFlyer reads an encrypted dev key from manifest meta-data and decrypts it with the SDK
 * key. It can mark the install as out-of-store with preinstall attribution, then initializes and
 * starts the library and stores the AppsFlyer UID in SdkCore.deviceInfo.oaid. Each PushListener2
 * callback becomes one logEvent call with a small parameter map. Every call catches Throwable and
 * passes it to ErrorReporter, so a tracking failure never reaches the caller.
 */
package com.velriren.sdk.business.push

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.CryptoUtils
import com.velriren.sdk.helper.ResourceHelper

internal class AppsFlyerEventTracker : PushListener2 {
  companion object {
    @JvmStatic
    fun initAppsFlyer() {
      // An empty meta-data value means no key is configured, so it is reported and setup is
      // skipped entirely.
      val devKey = ResourceHelper.getMetaData("velriren_res_AF_DEV_KEY")
      if (devKey.isEmpty()) {
        ErrorReporter.report(ErrorEvent("af devKey is empty"))
        return
      }
      try {
        // decrypt yields bytes, which decodeToString reads as UTF-8 text to get the usable key.
        val tmp = CryptoUtils.decrypt(SdkCore.config.sdkKey(), devKey)
        val originDevKey = tmp.decodeToString()
        // Only the key's length reaches the log, through describeDevKey.
        Logger3.debug {
          describeDevKey(originDevKey)
        }
        val instance = AppsFlyerLib.getInstance()
        val chuanyinStore = ResourceHelper.getMetaData("velriren_res_CHUANYIN_STORE")
        // Out-of-store and preinstall attribution are set only when this meta-data value is
        // present, and always before init.
        if (chuanyinStore.isNotEmpty()) {
          instance.setOutOfStore("chuanyin")
          instance.setPreinstallAttribution("shalltry_int", chuanyinStore, "store")
        }
        // If there is no current activity, the !! throws and the catch reports it, leaving
        // AppsFlyer neither initialized nor started.
        instance.init(
          originDevKey, AppsFlyerConversionListenerImpl(), ActivityHolder.currentActivity()!!
        )
        instance.start(ActivityHolder.activity!!)
        // The AppsFlyer UID is stored in the oaid field of the shared device info.
        SdkCore.deviceInfo.oaid = instance.getAppsFlyerUID(ActivityHolder.activity!!)
      } catch (t: Throwable) {
        ErrorReporter.report(t)
      }
    }

    // the dev key itself is kept out of the log
    fun describeDevKey(originDevKey: String): String {
      // For example, a 32-character key is logged as "AppFlyerPushHandler - devKey=***(32)".
      return "AppFlyerPushHandler - devKey=***(${originDevKey.length})"
    }

    fun logCustomEvent(eventName: String, data: Map<String, *>) {
      try {
        // The caller's map is passed straight through as the event parameters.
        AppsFlyerLib.getInstance().logEvent(ActivityHolder.currentActivity(), eventName, data)
      } catch (t: Throwable) {
        ErrorReporter.report(t)
      }
    }



    /**
     * Only conversion failures are acted on; success and attribution callbacks ignore their data.
     */
    private class AppsFlyerConversionListenerImpl : AppsFlyerConversionListener {
      override fun onConversionDataSuccess(conversionData: Map<String?, Any?>?) {
      }

      override fun onConversionDataFail(errorMessage: String?) {
        // A null message is reported as an empty string.
        ErrorReporter.report(ErrorEvent("onConversionDataFail", errorMessage ?: ""))
      }

      override fun onAppOpenAttribution(attributionData: Map<String?, String?>?) {}
      override fun onAttributionFailure(errorMessage: String?) {}
    }
  }

  /**
   * A missing AdFormat key puts null into the parameter map rather than failing.
   */
  override fun onAdClick(event: Map<AdEventKey, Any>) {
    try {
      AppsFlyerLib.getInstance().logEvent(
        ActivityHolder.currentActivity(), "af_ad_click", mapOf(
          "af_adrev_ad_type" to event.get(AdEventKey.AdFormat)
        )
      )
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  override fun onLogin(event: Map<AdEventKey, Any>) {
    try {
      AppsFlyerLib.getInstance().logEvent(
        ActivityHolder.currentActivity(), "af_login", mapOf(
          "af_param_1" to event.get(AdEventKey.UserMethod),
          "af_customer_user_id" to event.get(AdEventKey.UserId)
        )
      )
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  override fun onAdRevenue(event: Map<AdEventKey, Any>) {
    // 打开广告
    try {
      // If Value is missing or not a Double, the cast throws, the event is not logged and the
      // error is reported.
      val tagVal = event.get(AdEventKey.Value) as Double
      AppsFlyerLib.getInstance().logEvent(
        ActivityHolder.currentActivity(), "af_ad_view", mapOf(
          "af_currency" to event.get(AdEventKey.Currency),
          "af_revenue" to tagVal,
          "placement" to event.get(AdEventKey.AdPlacement),
          "af_adrev_ad_type" to event.get(AdEventKey.AdFormat),

          )
      )
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  /**
   * Sends the same parameters as onLogin, only under the registration event name.
   */
  override fun onReg(event: Map<AdEventKey, Any>) {
    // 註冊完成
    try {
      AppsFlyerLib.getInstance().logEvent(
        ActivityHolder.currentActivity(),
        "af_complete_registration",
        mapOf(
          "af_param_1" to event.get(AdEventKey.UserMethod),
          "af_customer_user_id" to event.get(AdEventKey.UserId)
        )
      )
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }
}
