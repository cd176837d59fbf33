package com.velriren.sdk.business.login1

class PhoneLoginProvider : LoginCallback {
    override fun requestLogin(finish: (Map<String, String>?, Throwable?) -> Unit) {
       TransferManager.loginViaUi(LoginInputDialog, finish)
    }

    /**
     * Nothing to clear here, since this provider holds no state.
     */
    override fun logout() {

    }
}
