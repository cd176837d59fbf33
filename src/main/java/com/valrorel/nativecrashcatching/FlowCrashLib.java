/*
 * Exposes one shared facade for the crash library, and every method forwards its arguments
 * unchanged to the CrashCatchingSDK singleton. Only init and doErrStackUpload catch Throwable, so
 * a failure there is printed (init also logs a line) and no exception reaches the caller;
 * getErrStack, delErrStack and the three id setters let exceptions propagate.
 */
package com.valrorel.nativecrashcatching;

import android.content.Context;

import com.valrorel.nativecrashcatching.capi.CCallback;
import com.valrorel.nativecrashcatching.capi.ICCallback;
import com.valrorel.nativecrashcatching.capi.IFlowCrashLibStatus;
import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.manager.CrashCatchingSDK;
import com.valrorel.nativecrashcatching.utils.LogUtil;

public class FlowCrashLib implements IFlowCrashLibStatus {
    private static final String TAG = "[FlowCrashLib]:";
    /**
     * Created eagerly when the class loads; getInstance returns this same object, which is also
     * reachable directly as a public field.
     */
    public static final FlowCrashLib instance = new FlowCrashLib();

    public static FlowCrashLib getInstance() {
        return instance;
    }

    @Override
    public void init(Context context, CrashInitData initData, CCallback callback) {
        // Any Throwable, Errors included, stops here, so a failed init leaves the caller with no
        // exception to react to.
        try {
            CrashCatchingSDK.getInstance().init(context, initData, callback);
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "init fail");
        }
    }

    @Override
    public void doErrStackUpload(String appId, CCallback callback) {
        try {
            CrashCatchingSDK.getInstance().doErrStackUpload(appId,callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getErrStack(String appId, ICCallback callback) {
        CrashCatchingSDK.getInstance().getErrStack(appId, callback);
    }

    @Override
    public void delErrStack(String appId) {
        CrashCatchingSDK.getInstance().delErrStack(appId);
    }

    @Override
    public void setAdid(String adid) {
        CrashCatchingSDK.getInstance().setAdid(adid);
    }

    @Override
    public void setAndid(String andid) {
        CrashCatchingSDK.getInstance().setAndid(andid);
    }

    @Override
    public void setDid(String did) {
        CrashCatchingSDK.getInstance().setDid(did);
    }
}
