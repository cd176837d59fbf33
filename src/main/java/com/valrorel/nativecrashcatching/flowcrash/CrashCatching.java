/*
 * Loads the native crash library once when the class initialises and wraps its two native entry
 * points. init calls the native initialiser only when the ABI check passes. Both wrappers catch
 * Throwable, so a missing library or function is logged rather than thrown.
 */
package com.valrorel.nativecrashcatching.flowcrash;

import android.os.Build;

import com.valrorel.nativecrashcatching.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class CrashCatching {

    private final static String TAG = "[CrashCatching]:";

    /**
     * The abstract class with a private constructor is never instantiated; everything is used
     * through static methods.
     */
    private CrashCatching() {
    }

    static {
        LogUtil.d(TAG + "start load native lib");
        // If loading fails the class still initialises; later native calls then throw
        // UnsatisfiedLinkError, which init and die catch and log.
        try {
            System.loadLibrary("flow_crash_log");
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "can not find lib");
        }
    }

    /**
     * C++ init
     */
    public static void init(String appId, String errPath) {
        LogUtil.d(TAG + "native lib start init");
        try {
            if (isLoadSo()) {
                initNative(appId, errPath);
            } else {
                LogUtil.d(TAG + "当前abi跟系统abi不匹配");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "can not find init function");
        }
    }

    /**
     * C++ 回调函数
     */
    public static void getErrorMsg(String errMsg) {
        LogUtil.d(TAG + "ErrorMsg:" + errMsg);
    }

    /**
     * C++ die
     */
    public static void die() {
        LogUtil.d(TAG + "test die");
        try {
            dieNative();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "can not find die function");
        }
    }

    /**
     * 判断是否加载so
     */
    public static boolean isLoadSo() {
        // Both ABIs must belong to the same family, ARM or x86: e.g. arm64-v8a with armeabi-v7a
        // returns true, while arm64-v8a with x86 returns false.
        String cpuAbi = Build.CPU_ABI;
        String phoneAbi = Build.SUPPORTED_ABIS[0];
        LogUtil.d("phone abi: " + phoneAbi);
        LogUtil.d("load abi: " + cpuAbi);
        List<String> armList = new ArrayList<>();
        armList.add("arm64-v8a");
        armList.add("armeabi");
        armList.add("armeabi-v7a");
        if (armList.contains(phoneAbi) && armList.contains(cpuAbi)) {
            return true;
        }
        List<String> x86List = new ArrayList<>();
        x86List.add("x86");
        x86List.add("x86_64");
        return x86List.contains(phoneAbi) && x86List.contains(cpuAbi);
    }

    private static native void initNative(String appId, String errPath);

    private static native void dieNative();
}
