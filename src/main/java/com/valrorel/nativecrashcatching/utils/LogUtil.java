/*
 * Sends SDK log output to the Android log under one tag, and each level prints only while its
 * constant is at or above the current threshold.
 */
package com.valrorel.nativecrashcatching.utils;

import android.util.Log;

public class LogUtil {

    private final static String TAG = "FLOW_CRASH_OS";

    private static final int LEVEL_INFO = 0x00;

    private static final int LEVEL_DEBUG = 0x10;

    private static final int LEVEL_WARNING = 0x20;

    private static final int LEVEL_ERROR = 0x30;

    private static final int LEVEL_DISABLE = 0xFF;
    /**
     * As an int this literal is negative (-255), below every level, so all messages pass by
     * default; 0xFF (255) is above every level, so disableLog silences all four methods, and
     * nothing in this class sets the threshold back.
     */
    private static final int LEVEL_ENABLE = 0xFFFFFF01;
    private static int LOG_LEVEL = LEVEL_ENABLE;

    public static void disableLog() {
        LOG_LEVEL = LEVEL_DISABLE;
    }

    public static void i(String msg) {
        if (LEVEL_INFO >= LOG_LEVEL) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (LEVEL_DEBUG >= LOG_LEVEL) {
            Log.d(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (LEVEL_WARNING >= LOG_LEVEL) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (LEVEL_ERROR >= LOG_LEVEL) {
            Log.e(TAG, msg);
        }
    }

}
