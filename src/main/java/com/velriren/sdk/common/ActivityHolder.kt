/*
 * Holds the current activity, the application context and an ad id for the whole SDK; setActivity
 * updates the first two together.
 */
package com.velriren.sdk.common

import android.app.Activity
import android.content.Context

/**
 * The activity the SDK works in and the application context, both set when the app becomes
 * active (SdkInitializer.onAppActive).
 */
object ActivityHolder {
    /**
     * Reading this before the first setActivity throws UninitializedPropertyAccessException, as
     * with any unset lateinit.
     */
    @JvmStatic
    lateinit var appContext: Context

    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var activity: Activity? = null
        private set

    @Volatile
    var adId: String? = null
        private set

    fun currentActivity(): Activity? = activity

    fun setActivity(act: Activity) {
        activity = act
        appContext = act.applicationContext
    }

    fun setAdId(id: String) {
        adId = id
    }
}
