/*
 * Adapts TransferManager.loginViaUi to LoginCallback, passing NoopLoginCallback and forwarding
 * finish unchanged; logout does nothing.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.mudi.NoopLoginCallback

class PhoneLoginProvider : LoginCallback {
    override fun requestLogin(finish: (Map<String, String>?, Throwable?) -> Unit) {
       TransferManager.loginViaUi(NoopLoginCallback, finish)
    }

    override fun logout() {

    }
}
