/*
 * Two static lookups: the package name of the given context, and the Android API level of the
 * system the code runs on.
 */
package com.valrorel.nativecrashcatching.utils;

import android.content.Context;
import android.os.Build;

/**
 * App and system facts the crash report carries when the caller gives none.
 */
public class ApkInfoUtils {

    public static String getApkPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getAndroidSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
