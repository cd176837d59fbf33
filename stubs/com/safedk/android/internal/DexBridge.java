// Stand-in for SafeDK's com.safedk.android.internal.DexBridge (injected into builds by the SafeDK
// plugin, no public artifact). appClassOnCreateBefore is an instrumentation hook run before the
// Application's onCreate; with no SafeDK monitoring here it does nothing.
package com.safedk.android.internal;

import android.content.Context;

public final class DexBridge {

    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context context) {
    }
}
