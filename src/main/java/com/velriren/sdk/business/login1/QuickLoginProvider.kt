/*
 * Adapts AccountLogin.loginWithUi to LoginCallback, using NoopLoginCallback as the UI; finish may
 * receive a custom_token map or an error, and logout does nothing.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.mudi.NoopLoginCallback

class QuickLoginProvider : LoginCallback {
    override fun requestLogin(finish: (Map<String, String>?, Throwable?) -> Unit) {
        AccountLogin.loginWithUi(NoopLoginCallback, finish)
    }

    override fun logout() {

    }
}
