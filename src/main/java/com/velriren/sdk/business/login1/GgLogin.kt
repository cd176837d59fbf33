/*
 * Logs in to Google through the web flow only. When web login is off, the callback gets a
 * LoginNoSupport error at once. Otherwise the authorization activity runs the sign-in and reports
 * to the same callback. Logout has nothing to undo.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.appauth.Velriren_AuthorizationActivity
import com.velriren.sdk.business.LangException
import com.velriren.sdk.business.MetaConfig
import com.velriren.sdk.business.ResultCode

/**
 * Google sign-in. The sign-in here is the web one (Velriren_AuthorizationActivity: the Google page in
 * a custom tab, back through the deep link with id_token), used when the app enables it
 * (MetaConfig.webLoginEnabled); without it Google login is not supported on this build.
 */
class GgLogin : LoginCallback {
    override fun requestLogin(callback: (Map<String, String>?, Throwable?) -> Unit) {
        // The check comes first, so no activity is opened on builds without web login.
        if (!MetaConfig.webLoginEnabled) {
            callback(null, LangException(ResultCode.LoginNoSupport))
            return
        }
        // callback gets mapOf("id_token" to token), sent to /sdk/user1/login with type gg.
        Velriren_AuthorizationActivity.loginWithGGWeb(callback)
    }

    /** The web sign-in keeps no Google session on the device, so there is nothing to sign out. */
    override fun logout() {
    }
}
