/*
 * Runs a round trip in a Custom Tab and turns the redirect that comes back into an activity
 * result. The companion's handle and loginWithGGWeb each register an EventBus observer under a
 * request code through BusinessUtil.putStatusCode. They then start this activity for a result,
 * passing the URL to open. On the first resume the activity launches the Custom Tab. On a later
 * resume it reads ret and id_token from the intent's data URI and finishes with RESULT_OK or
 * RESULT_CANCELED. The observer then turns that result into a Charge event or into a call to the
 * login callback. register maps a host to this class in
 * Velriren_ReceiverActivity.host2ActivityClass.
 */
package com.velriren.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.velriren.sdk.Velriren_ReceiverActivity
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.MetaConfig
import com.velriren.sdk.business.OnActivityResultData
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.charge.UnfinishedCharge
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.util.CommonUtils

internal class Velriren_AuthorizationActivity : Activity() {

    /**
     * Becomes true once the Custom Tab has been launched. It is saved and restored so that a
     * recreated activity reads the redirect instead of opening the URL a second time.
     */
    private var mAuthorizationStarted: Boolean = false
    private var mAuthorizationUri: String? = null
    /**
     * handle never puts this extra, so it reads as 0 on that path. Only loginWithGGWeb sets it to
     * 1.
     */
    private var mAuthorizationScreen: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over the intent extras, so after recreation the values come
        // from onSaveInstanceState.
        val state = savedInstanceState ?: intent.extras
        logger.debug { "onCreate,state=$state" }
        if (state == null) {
            val result = Intent()
            result.putExtra("ret", 0)
            result.putExtra("msg", "state is null")
            setResult(RESULT_CANCELED, result)
            finish()
        } else {
            mAuthorizationStarted = state.getBoolean(
                KEY_AUTHORIZATION_STARTED,
                false
            )
            mAuthorizationUri = state.getString(KEY_AUTHORIZATION_URI)
            mAuthorizationScreen = state.getInt(KEY_AUTHORIZATION_SCREEN)
            // 如果用webview登录，设置竖屏
            if (mAuthorizationScreen == 1) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            logger.debug { "onCreate,mAuthorizationStarted=$mAuthorizationStarted" }
            logger.debug { "onCreate,mAuthorizationUri=$mAuthorizationUri" }
            logger.debug { "onCreate,mAuthorizationScreen=$mAuthorizationScreen" }

        }

    }

    /**
     * setIntent lets onResume read the redirect URI from intent.data. Without it, onResume would
     * still see the original launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // On the first resume the URL is opened and the method returns without finishing. This
        // activity stays underneath the Custom Tab.
        if (!mAuthorizationStarted) {
            try {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setShowTitle(false)
                    .setUrlBarHidingEnabled(true)
                    .build()
                // Any throwable from building or launching the tab ends the activity with
                // RESULT_CANCELED, ret 0 and the exception message as msg.
                customTabsIntent.launchUrl(this, Uri.parse(mAuthorizationUri))
                mAuthorizationStarted = true
            } catch (t: Throwable) {
                val result = Intent()
                result.putExtra("ret", 0)
                result.putExtra("msg", t.message)
                setResult(RESULT_CANCELED, result)
                finish()
            }
            return
        } else {
            // If the user comes back without a redirect, the launch intent carries no data, so ret
            // defaults to 0 and the result is a cancel. For example, ?ret=1&id_token=abc gives
            // RESULT_OK with id_token abc, while ?ret=3 gives RESULT_CANCELED with ret 3 kept.
            val uri = intent.data
            logger.debug { "onResume,data=$uri" }
            val ret = uri?.getQueryParameter("ret")?.toIntOrNull() ?: 0
            if (ret != 1) {
                intent.putExtra("ret", ret)
                intent.putExtra("msg", "error")
                setResult(RESULT_CANCELED, intent)
            } else {
                val idToken = uri?.getQueryParameter("id_token")
                intent.putExtra("ret", ret)
                intent.putExtra("msg", "success")
                intent.putExtra("id_token", idToken)
                setResult(RESULT_OK, intent)
            }
        }
        // Finishing on every resume after the first delivers the result to the activity that
        // called startActivityForResult.
        finish()

    }

    /**
     * Stores the three fields under the short keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted)
        outState.putString(KEY_AUTHORIZATION_URI, mAuthorizationUri)
        outState.putInt(KEY_AUTHORIZATION_SCREEN, mAuthorizationScreen)
    }

    internal companion object {
        private val logger = Logger2(Velriren_AuthorizationActivity::class)
        private const val KEY_AUTHORIZATION_STARTED = "auth_s"
        private const val KEY_AUTHORIZATION_URI = "auth_i"
        private const val KEY_AUTHORIZATION_SCREEN = "auth_sc"

        /**
         * Maps the returned ret to Charge events. Ret 1 may start UnfinishedCharge and posts
         * success with 1. Ret 2 posts cancel, ret 3 may start UnfinishedCharge and posts pending,
         * and any other value posts fail, each with 0.
         */
        fun handle(url: String) {
            val callbackId = EventBus.getEventQueue().addCountedObserver(1) addCallback@{ _, data: OnActivityResultData?, _ ->
                val ret = data?.intent?.getIntExtra("ret", 0) ?: 0
                val resultCode = when (ret) {
                    1 -> {
                        if (!SdkCore.config.skipUnfinishedCharge) {
                            UnfinishedCharge.start()
                        }
                        EventBus.post(EventType.Charge.ordinal, 1, ResultCode.Success.ordinal)
                        return@addCallback
                    }
                    2 -> ResultCode.ChargeTransactionCancel
                    3 -> {
                        if (!SdkCore.config.skipUnfinishedCharge) {
                            UnfinishedCharge.start()
                        }
                        ResultCode.ChargeTransactionPending
                    }
                    else -> ResultCode.ChargeTransactionFail
                }
                EventBus.post(EventType.Charge.ordinal, 0, resultCode.ordinal)
            }
            // Registered under request code 6010, which is the same code passed to
            // startActivityForResult below.
            BusinessUtil.putStatusCode(6010, callbackId)
            // If no activity is held, the !! throws. The catch then posts null to callbackId, so
            // the observer still reports a failure.
            try {
                val intent = Intent(ActivityHolder.currentActivity()!!, Velriren_AuthorizationActivity::class.java)
                intent.putExtra(KEY_AUTHORIZATION_URI, url)
                ActivityHolder.activity!!.startActivityForResult(intent, 6010)
            } catch (t: Throwable) {
                logger.error(t) { "startActivityForResult_fail" }
                EventBus.post(callbackId, null)
            }
        }

        /**
         * Reports through finish either a map holding id_token or an exception. Any ret other than
         * 1 fails with the redirect's msg, and ret 1 without an id_token is also an error.
         */
        fun loginWithGGWeb(finish : (Map<String, String>?, Throwable?) -> Unit) {
            val callbackId = EventBus.getEventQueue().addObserver addResultCallback@{ _, data: OnActivityResultData?, _ ->
                if(data?.intent == null) {
                    finish(null, Exception("intent is null"))
                    return@addResultCallback
                }
                val ret = data.intent?.getIntExtra("ret", 0) ?: 0
                val msg = data.intent?.getStringExtra("msg")
                logger.debug {
                    "loginWithGGWeb ret=$ret" +
                            ",msg=$msg" +
                            ",data=${data.intentData}"
                }
                if(ret != 1) {
                    finish(null, Exception(msg))
                    return@addResultCallback
                }
                val idToken = data.intent?.getStringExtra("id_token")
                if(idToken.isNullOrEmpty()) {
                    finish(null, Exception("login success but id_token is null"))
                    return@addResultCallback
                }
                finish(mapOf("id_token" to idToken), null)
            }
            BusinessUtil.putStatusCode(6008, callbackId)
            // Builds the Google authorization URL with every query value encoded by Uri.encode.
            // The state value is 16 random characters joined to the app id by ^, and redirect_uri
            // points at the SDK's gg_web path.
            val uri = run {
                val clientId = Uri.encode(MetaConfig.webClientId)
                val state = CommonUtils.randomString(16)
                "https://accounts.google.com/o/oauth2/v2/auth?client_id=" + clientId +
                        "&response_type=code&scope=openid%20email%20profile&state=" +
                        Uri.encode(state + "^" + SdkCore.config.appId) +
                        "&redirect_uri=" + Uri.encode(SdkCore.buildUrl("/sdk/user1/gg_web"))
            }
            logger.debug { "startActivityForResult,uri=$uri" }
            try {
                val intent = Intent(ActivityHolder.currentActivity()!!, Velriren_AuthorizationActivity::class.java)
                intent.putExtra(KEY_AUTHORIZATION_URI, uri)
                // Screen value 1 makes onCreate lock this activity to portrait.
                intent.putExtra(KEY_AUTHORIZATION_SCREEN, 1)
                ActivityHolder.currentActivity()!!.startActivityForResult(intent, 6008)
            } catch (t: Throwable) {
                logger.error(t) { "startActivityForResult fail" }
                // On a launch failure the observer receives null and calls finish with an error,
                // so the caller is never left waiting.
                EventBus.post(callbackId, null)
            }
        }

        /**
         * Replaces any existing mapping for the same host.
         */
        fun register(host: String) {
            Velriren_ReceiverActivity.host2ActivityClass[host] =
                Velriren_AuthorizationActivity::class.java
        }
    }
}
