/*
 * Declares the crash library's public operations: initialise with app data and a callback, upload,
 * read or delete stored error stacks per app id, and set three device identifiers.
 */
package com.valrorel.nativecrashcatching.capi;

import android.content.Context;

import com.valrorel.nativecrashcatching.entity.CrashInitData;

public interface IFlowCrashLibStatus {
    void init(Context context, CrashInitData initData, CCallback callback);

    void doErrStackUpload(String appId, CCallback callback);

    void getErrStack(String appId, ICCallback callback);

    void delErrStack(String appId);

    void setAdid(String adid);

    void setAndid(String andid);

    void setDid(String did);
}
