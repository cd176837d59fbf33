/*
 * Forwards login, registration and non-AdMob ad revenue events to Firebase Analytics; ad clicks
 * are ignored. The singleton keeps a volatile FirebaseAnalytics set by initAnalytics. Before that,
 * the event methods skip logging through safe calls, while runSafely forces the instance with !!
 * and so reports an error and returns false. Event values are converted with toString, so an
 * absent key becomes "null".
 */
package com.velriren.sdk.business.push

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.velriren.sdk.business.ad1.admob.AdmobProvider
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter

internal class FirebaseEventTracker : PushListener2 {
  companion object {
    private val instance = FirebaseEventTracker()

    fun getInstance(): FirebaseEventTracker {
      return instance
    }
  }

  @Volatile
  private var firebaseAnalytics: FirebaseAnalytics? = null

  /**
   * Unlike the event methods, this has no try/catch: with no current activity, the exception
   * reaches the caller.
   */
  fun initAnalytics() {
    firebaseAnalytics = FirebaseAnalytics.getInstance(
      ActivityHolder.currentActivity()!!
    )
  }

  override fun onAdClick(event: Map<AdEventKey, Any>) {
  }

  override fun onLogin(event: Map<AdEventKey, Any>) {
    try {
      val params = Bundle()
      params.putString("method", event.get(AdEventKey.UserMethod).toString())
      params.putString("uid", event.get(AdEventKey.UserId).toString())
      firebaseAnalytics?.logEvent("login", params)
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  /**
   * Returns true only if fn finishes without throwing; any throw, including one from an
   * uninitialized instance, is reported and yields false.
   */
  fun runSafely(fn: (FirebaseAnalytics) -> Unit): Boolean {
    try {
      fn(firebaseAnalytics!!)
      return true
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
    return false
  }

  override fun onAdRevenue(event: Map<AdEventKey, Any>) {
    try {
      // A missing platform becomes the text "null" and is compared as such.
      val adPlatform = event.get(AdEventKey.AdPlatform).toString()
      if(adPlatform != AdmobProvider.platformName) {
        // admob impressions are not reported here
        val bundle = Bundle()
        bundle.putString("ad_platform", adPlatform)
        bundle.putString("ad_source", event.get(AdEventKey.AdSource).toString())
        bundle.putString("ad_format", event.get(AdEventKey.AdFormat).toString())
        bundle.putString("ad_unit_name", event.get(AdEventKey.AdUnitName).toString())
        // A failed Value cast throws before logEvent, so the whole bundle is dropped and the error
        // is reported.
        bundle.putDouble("value", event.get(AdEventKey.Value) as Double)
        bundle.putString("currency", event.get(AdEventKey.Currency).toString())
        bundle.putString("precision", event.get(AdEventKey.AdPrecision).toString())
        firebaseAnalytics?.logEvent("ad_impression", bundle)
      }
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }

  override fun onReg(event: Map<AdEventKey, Any>) {
    try {
      val params = Bundle()
      params.putString("method", event.get(AdEventKey.UserMethod).toString())
      params.putString("uid", event.get(AdEventKey.UserId).toString())
      params.putString("regtime", event.get(AdEventKey.UserRegTime).toString())
      firebaseAnalytics?.logEvent("sign_up", params)
    } catch (t: Throwable) {
      ErrorReporter.report(t)
    }
  }
}
