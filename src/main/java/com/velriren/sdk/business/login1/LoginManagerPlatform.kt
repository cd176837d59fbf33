/*
 * Routes login and logout to a handler for each provider, chosen by LoginAccount, and lets an
 * optional external handler take over the logout prompts. checkLogoutDialog and showLogoutTips
 * give the request to NoopLoginCallback.instance first. If that handler declines, they answer the
 * callback themselves. The companion object registers two authorization schemes when it is first
 * initialised and reports which account types count as supported.
 */
package com.velriren.sdk.business.login1

import com.facebook.login.LoginManager
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.appauth.Velriren_AuthorizationActivity
import com.velriren.sdk.business.fb.FacebookLogin
import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.common.logger.Logger3

class LoginManagerPlatform {
    fun checkLogoutDialog(confirmCallback: (Boolean)->Unit){
        val mudiConfig = NoopLoginCallback.instance
        // The external handler keeps the callback only when it returns true. Otherwise the
        // confirmation defaults to true.
        if (mudiConfig != null && mudiConfig.handleLogoutConfirm(confirmCallback)) return
        confirmCallback(true)
    }


    fun showLogoutTips(confirmCallback: (Int)->Unit) {
        // A non-empty SDK linked list skips any prompt and answers 1 at once.
        if (Velriren_SDK.getLinkedList().isNotEmpty()) {
            Logger3.info { getLinkedListNotEmptyMessage() }
            confirmCallback(1)
            return
        }
        val mudiConfig = NoopLoginCallback.instance
        if (mudiConfig != null && mudiConfig.handleLogoutTips(confirmCallback))  return
        confirmCallback(1)
    }
    fun handleMessage(message: String?) {
        val mudiConfig = NoopLoginCallback.instance
    }

    fun loginWithType(
        loginType: LoginAccount,
        callback: (data: Map<String, String>?, error: Throwable?
        ) -> Unit
    ) {
        // Each branch makes a new provider object and hands it the callback. A provider is
        // expected to report either data or an error.
        when(loginType) {
            LoginAccount.gg -> {
                GgLogin().requestLogin(callback )
            }
            LoginAccount.fb -> {
                FacebookLogin().requestLogin(callback)
            }
            LoginAccount.transfer -> {
                PhoneLoginProvider().requestLogin(callback)

            }
            LoginAccount.account -> {

                QuickLoginProvider().requestLogin(callback)
            }
            else -> {
                // Any other type is answered at once with null data and a "not support" exception.
                callback(null,Exception("not support"))
            }}



    }
    fun logoutWithType(
        loginType: LoginAccount
    ) {
        when(loginType) {
            LoginAccount.gg -> {
                GgLogin().logout()
            }
            LoginAccount.fb -> {
                FacebookLogin()
                // Facebook sign-out goes through the Facebook SDK's shared LoginManager instance.
                val loginManager: LoginManager = LoginManager.getInstance()
                loginManager.logOut()
            }
            LoginAccount.transfer -> {
                PhoneLoginProvider()

            }
            LoginAccount.account -> {

                QuickLoginProvider()
            }
            else -> {
            }}



    }



    companion object AccountLoginPlatform : LoginPlatformBase(), LoginPlatformApi {
        /**
         * Runs once, when the companion object is first accessed, and registers both schemes with
         * the authorization activity.
         */
        init {
            Velriren_AuthorizationActivity.register("gg_web")
            Velriren_AuthorizationActivity.register("ty")
        }

        /**
         * Returns true only for guest, fb, gg, transfer and account.
         */
        fun isSupported(type: LoginAccount): Boolean {
            return when(type) {
                LoginAccount.guest,
                LoginAccount.fb,
                LoginAccount.gg,
                LoginAccount.transfer,
                LoginAccount.account
                -> true
                else -> false
            }
        }

        private fun getLinkedListNotEmptyMessage() = "LoginManagerPlatform showLogoutTipsDialog link list is not empty"
    }


}
