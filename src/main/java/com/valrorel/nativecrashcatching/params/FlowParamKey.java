/*
 * Constant holders: result codes passed to callbacks (FAIL 0, SUCCESS 1), an SDK version string,
 * and labels for Java and native crash types.
 */
package com.valrorel.nativecrashcatching.params;

public class FlowParamKey {

    public static class ResultCode {
        public final static int FAIL = 0x00;
        public final static int SUCCESS = 0x01;
    }

    public static class SDKInfo {
        public static final String SDK_VERSION = "1.0.0.0";
    }

    public static class CrashType {
        public final static String JAVA_CRASH = "JAVA_CRASH";
        public final static String NATIVE_CRASH = "NATIVE_CRASH";
    }
}
