// Stand-in for SafeDK's com.safedk.android.utils.Logger (injected into builds by the SafeDK
// plugin, no public artifact): its log line goes to android.util.Log under the tag "SafeDK".
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
