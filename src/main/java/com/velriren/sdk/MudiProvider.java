/*
 * Returns NoopLoginCallback.INSTANCE, typed as LoginCallbackContract, to callers asking for the
 * login callback configuration.
 */
package com.velriren.sdk;

import com.velriren.sdk.business.LoginCallbackContract;

public final class MudiProvider {
    public static final LoginCallbackContract getMudiConfig() {
        return com.velriren.sdk.business.mudi.NoopLoginCallback.INSTANCE;
    }
}
