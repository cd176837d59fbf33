/*
 * Holds the SDK's build settings as static constants: name, version, host, endpoint strings,
 * opaque payload strings, a list of ids, flags and the crash reporter name. Every setting field
 * except encodedValue is mirrored by a getter on the INSTANCE singleton.
 */
package com.velriren.sdk.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppConfig {

    /**
     * debugMode and reportEnabled are constant expressions, so classes that read the fields
     * directly get the values copied in when they compile. Changing them here means rebuilding
     * those callers.
     */
    public static final boolean debugMode = false;

    /**
     * null is not a constant expression, so this field is read at run time, and getCustomValue
     * returns null as written.
     */
    @Nullable
    public static final String customValue = null;

    @NotNull
    public static final AppConfig INSTANCE = new AppConfig();

    @NotNull
    public static final String sdkVersion = "1.5.4.2-d62e61fe";

    @NotNull
    public static final String sdkName = "SampleSDK";

    /**
     * Nothing in this class interprets configPayload, signatureKey, payload, extraPayload or
     * encodedValue.
     */
    @NotNull
    public static final String configPayload = "YAlMCHU9RVMjAA0dMyxv6nRgDhdeZhFq";

    public static final boolean reportEnabled = true;

    @NotNull
    public static final String protocolVersion = "1";

    @NotNull
    public static final String crashReporter = "firebase";

    /**
     * indexUrl and userUrl repeat this host and the https scheme in their own literals, so
     * changing host alone does not change them.
     */
    @NotNull
    public static final String host = "www.sdkvendor.example";

    @NotNull
    public static final String signatureKey = "aD8LocAa49hI1TUU9Mx+7w==";

    @NotNull
    public static final String payload = "eT4Rq9tBoo5GxCAUtMl97Qcz/HDZrHwEjbPph+lPeFEnsRI5wBLg5BbAXkK9oDbgfbDxUUa22H50vOXYjdZpGQ==";

    @NotNull
    public static final String extraPayload = "amhH4dNZ/YMdgi4SqMo84EB6/CGfsz9SgabjxOpGcV4psAxklE22tkycBUz9pyviO7u/XRqgkipn5f3fwoYwC0C6yYdw5ZOlhMBISrjXF6WcDj0AOqL9NB+mGBdeWDFK2BcAX/ln6DXBG+kNZDfyEGfvTn8lDIpQAdcA";

    /**
     * A single string of comma-separated identifiers that callers must split on commas to get each
     * id.
     */
    @NotNull
    public static final String appIds = "e46d8587-acc9-4d91-bb28-68b96f1fb63c,81491f80-1224-4d9c-bba5-ac330cdc0b74,cb70b16c-9a5b-4b36-b9b5-937a0df1eb6e,8b6dbd0a-7f79-46e2-acf1-10ca1ad1abe1,26f8a765-06d5-4698-bcc9-b7722c33ddf7,332f6116-7380-4f1e-aa7a-478928209921,d1885688-c24e-4ad4-a2ed-c6e8bf9f757d,5254b62a-78bd-47d4-aea7-460e7cb1d042,51bdfc71-c31c-4630-a537-10ca1ad1abe1,bd6eaf7a-2450-4345-98b3-1dd812e5ac16,4cee1807-6e74-4748-a4dd-91d6ed0cde3f,c5d31bce-bce2-4933-87d7-cbe345536273,23ea5add-f838-4afc-9a48-123a6b6afacd,0e6b1c8e-01ba-4f2d-92d1-0c5eab6487c4,d8c2cddb-e966-4131-b09c-4479a1b3ea34,f99f9e59-f174-446f-95cc-d6f380a35e6f";

    @NotNull
    public static final String indexUrl = "https://www.sdkvendor.example/index/vendor/index";

    @NotNull
    public static final String userUrl = "https://www.sdkvendor.example/index/vendor/user";

    @NotNull
    public static final String encodedValue = "YSschNwC/cQ=";

    /**
     * Instance getters that return the static fields, for callers that reach the config through
     * INSTANCE.
     */
    @NotNull
    public final String getHost() {
        return host;
    }

    @NotNull
    public final String getSignatureKey() {
        return signatureKey;
    }

    @NotNull
    public final String getProtocolVersion() {
        return protocolVersion;
    }

    @NotNull
    public final String getExtraPayload() {
        return extraPayload;
    }

    @NotNull
    public final String getConfigPayload() {
        return configPayload;
    }

    public final boolean isDebugMode() {
        return debugMode;
    }

    @NotNull
    public final String getCrashReporter() {
        return crashReporter;
    }

    @NotNull
    public final String getIndexUrl() {
        return indexUrl;
    }

    @NotNull
    public final String getPayload() {
        return payload;
    }

    public final boolean isReportEnabled() {
        return reportEnabled;
    }

    @Nullable
    public final String getCustomValue() {
        return customValue;
    }

    @NotNull
    public final String getSdkName() {
        return sdkName;
    }

    @NotNull
    public final String getSdkVersion() {
        return sdkVersion;
    }

    @NotNull
    public final String getAppIds() {
        return appIds;
    }

    @NotNull
    public final String getUserUrl() {
        return userUrl;
    }
}
