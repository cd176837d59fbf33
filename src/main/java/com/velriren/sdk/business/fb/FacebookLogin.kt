/*
 * requestLogin makes a fresh callback manager for each login and hands it to ActivityResultTracker
 * so the activity result reaches it. It then registers the answer callback and starts the login
 * with the public_profile read permission. Every outcome first calls finish, which unregisters the
 * callback and clears the tracker's manager, and then answers callback once.
 */
package com.velriren.sdk.business.fb

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.velriren.sdk.business.LangException
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.login1.LoginCallback
import com.velriren.sdk.common.ActivityHolder

/**
 * Facebook login through the Facebook SDK. The answer (or the activity result that carries it, fed
 * by ActivityResultTracker) reaches the callback manager registered here; a success gives the access
 * token for /sdk/user1/login with type fb, a cancel gives LoginCancel.
 */
class FacebookLogin : LoginCallback {
    override fun requestLogin(callback: (Map<String, String>?, Throwable?) -> Unit) {
        val activity = ActivityHolder.currentActivity()
        // Without an activity the login cannot start, so the caller gets an error at once and
        // nothing is registered.
        if (activity == null) {
            callback(null, Exception("activity is null"))
            return
        }
        val callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()
        // Set before the login starts, so the result coming back to the activity finds it.
        ActivityResultTracker.instance.callbackManager = callbackManager
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                finish()
                callback(mapOf("access_token" to result.accessToken.token), null)
            }

            override fun onCancel() {
                finish()
                callback(null, LangException(ResultCode.LoginCancel))
            }

            override fun onError(error: FacebookException) {
                finish()
                callback(null, error)
            }

            private fun finish() {
                loginManager.unregisterCallback(callbackManager)
                // Cleared only if it is still this login's manager, since a newer login may have
                // set its own.
                if (ActivityResultTracker.instance.callbackManager === callbackManager) {
                    ActivityResultTracker.instance.callbackManager = null
                }
            }
        })
        loginManager.logInWithReadPermissions(activity, listOf("public_profile"))
    }

    override fun logout() {
        LoginManager.getInstance().logOut()
    }
}
