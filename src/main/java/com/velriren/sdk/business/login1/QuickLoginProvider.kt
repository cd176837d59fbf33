package com.velriren.sdk.business.login1

class QuickLoginProvider : LoginCallback {
    override fun requestLogin(finish: (Map<String, String>?, Throwable?) -> Unit) {
        AccountLogin.loginWithUi(LoginInputDialog, finish)
    }

    /**
     * Nothing to clear here, since this provider holds no state.
     */
    override fun logout() {

    }
}
