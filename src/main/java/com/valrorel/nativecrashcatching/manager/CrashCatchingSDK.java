/*
 * Process-wide entry point that checks the caller's init data, starts the Java and native crash
 * catchers, and then serves or deletes the crash records they keep for an app id. The single eager
 * instance holds the init context and flag, while the init data sits in a static field that init
 * writes once and the setters later update in place. Callers must run init with a non-empty app
 * id, bis and doMain before getErrStack returns data. Results reach the caller through the
 * callback with a ResultCode, and exceptions from the catchers are caught rather than thrown.
 */
package com.valrorel.nativecrashcatching.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valrorel.nativecrashcatching.capi.CCallback;
import com.valrorel.nativecrashcatching.capi.ICCallback;
import com.valrorel.nativecrashcatching.capi.IFlowCrashLibStatus;
import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.flowcrash.JavaCrashCatching;
import com.valrorel.nativecrashcatching.flowcrash.NativeCrashCatching;
import com.valrorel.nativecrashcatching.params.FlowParamKey.ResultCode;
import com.valrorel.nativecrashcatching.utils.ApkInfoUtils;
import com.valrorel.nativecrashcatching.utils.DevicesUtils;
import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.util.ArrayList;

public class CrashCatchingSDK implements IFlowCrashLibStatus{
	
	private static final String TAG = "[CrashCatchingSDK]:";
    private static final CrashCatchingSDK instance = new CrashCatchingSDK();

    /**
     * Set only at the end of a successful init, together with initContext and initData, so
     * getInitData returns null until then.
     */
    private boolean isInit = false;
    private Context initContext;
    
    /**
     * The setters use this as their init test and do nothing while it is null.
     */
    private static CrashInitData initData = null;

    public static CrashCatchingSDK getInstance() {
        return instance;
    }
    
    /**
     * SDK初始化方法。
     * @param context
     * @param mInitData
     * @param caller
     */
    @Override
    public void init(Context context,CrashInitData mInitData,CCallback caller){
    	// A null context fails at once, even on a repeat call, before the duplicate-init check
    	// runs.
    	if(context == null){
    		LogUtil.d(TAG+"activity is Empty");
    		caller.onFinished(ResultCode.FAIL,"初始化失败");
    		return;
    	}
    	// initContext doubles as the guard against repeat init: once set, every later call takes
    	// the else branch and reports failure.
    	if(this.initContext == null){
            if(TextUtils.isEmpty(mInitData.getAppId())) {
            	LogUtil.d(TAG+"appId is Empty");
            	caller.onFinished(ResultCode.FAIL,"初始化失败:appId is Empty");
            	return;
            }
            String appId = mInitData.getAppId();
            if(TextUtils.isEmpty(mInitData.getBis())) {
            	LogUtil.d(TAG+"bis is Empty");
            	caller.onFinished(ResultCode.FAIL,"初始化失败:bis is Empty");
            	return;
            }
            if(TextUtils.isEmpty(mInitData.getDoMain())){
        		LogUtil.d(TAG+"doMain is Empty");
        		caller.onFinished(ResultCode.FAIL,"初始化失败:doMain is Empty");
            	return;
        	}
            LogUtil.d(TAG+"abi is :" + Build.CPU_ABI);
            try {
            	// Blank pname, osv and dn are filled from the device and written back into the
            	// caller's object, and any values the caller already set are kept.
            	if(TextUtils.isEmpty(mInitData.getPname())){
            		mInitData.setPname(ApkInfoUtils.getApkPackageName(context));
            	}
            	if(TextUtils.isEmpty(mInitData.getOsv())){
            		mInitData.setOsv(ApkInfoUtils.getAndroidSDKInt()+"");
            	}
            	if(TextUtils.isEmpty(mInitData.getDn())){
            		mInitData.setDn(DevicesUtils.getInstance(context).getDeviceName());
            	}
	            // The Java catcher starts first; if it throws, the native one is not started and
	            // the catch reports failure with no state stored.
	            JavaCrashCatching.getInstance().init(context,appId);
	            LogUtil.d(TAG+"appPath:"+SDCardUtil.getInstance().getAppPath(context));
	            // The native catcher gets the app's external files directory as its storage root.
	            NativeCrashCatching.getInstance().init(context,appId,SDCardUtil.getInstance().getAppPath(context));
	            // Stored only after both catchers started without throwing, so a failed init
	            // leaves getInitData returning null and a later init may try again.
	            initData = mInitData;
	            this.initContext = context;
	            isInit = true;
	            caller.onFinished(ResultCode.SUCCESS,"初始化成功");
        	}catch(Throwable e) {
        		LogUtil.d(TAG+"Init;\n"+Log.getStackTraceString(e));
        		caller.onFinished(ResultCode.FAIL,"初始化失败:未知原因");
        	}
    	}
    	else {
    		LogUtil.d(TAG+"请勿重复初始化");
    		caller.onFinished(ResultCode.FAIL,"请勿重复初始化");
    	}
    }
    
    
    public CrashInitData getInitData() {
    	return isInit?initData:null;
    }
    
    @Override
    public void setAdid(String adid) {
    	// Each setter edits the shared initData in place and ignores calls made before a
    	// successful init, apart from a debug log.
    	if(initData == null) {
        	LogUtil.d(TAG+"setAdid not init");
        	return;
        }
    	initData.setAdid(adid);
    }
    @Override
    public void setAndid(String andid) {
    	if(initData == null) {
        	LogUtil.d(TAG+"setAndid not init");
        	return;
        }
    	initData.setAndid(andid);
    }
    @Override
    public void setDid(String did) {
    	if(initData == null) {
        	LogUtil.d(TAG+"setDid not init");
        	return;
        }
    	initData.setDid(did);
    }
    public void setCh(String ch) {
    	if(initData == null) {
        	LogUtil.d(TAG+"setCh not init");
        	return;
        }
    	initData.setCh(ch);
    }

    /**
     * 获取错误信息，Java、Native错误消息。
     * @param appId
     * @param caller
     */
    @Override
    public void getErrStack(String appId,ICCallback caller) {
    	// Both values are set in the same init step, so either one being set means the catchers
    	// were started.
    	if(isInit || initData != null){
            if(TextUtils.isEmpty(appId)){
            	LogUtil.d(TAG+"appId is Empty");
            	caller.onFinished(ResultCode.FAIL,null,null);
            	return;
            }
            try{
				 ArrayList<String> JavaCrashData = JavaCrashCatching.getInstance().getJavaCrashArray(appId);
				 ArrayList<String> NativeCrashData = NativeCrashCatching.getInstance().getNativeCrashArray(appId);
				 // Both lists are sent as ArrayList.toString text, e.g. two records give "[r1,
				 // r2]" and none give "[]".
				 caller.onFinished(ResultCode.SUCCESS,JavaCrashData.toString(),NativeCrashData.toString());
        	 }catch (Throwable e){
        	 	LogUtil.d(TAG+"doErrStackUpload,数据解析异常");
        	 	caller.onFinished(ResultCode.FAIL,null,null);
        	 }
        }
        else{
            LogUtil.d(TAG+"is not init");
            caller.onFinished(ResultCode.FAIL,null,null);
        }
    }

    /**
     * 删除错误信息，Java、Native错误消息。
     * @param appId
     */
    @Override
    public void delErrStack(final String appId) {
    	 // Runs without any init or appId check; Java records are deleted before native ones, and
    	 // an exception in the first skips the second and is only logged.
    	 try{
    		 JavaCrashCatching.getInstance().delJavaCrashFile(appId);
    		 NativeCrashCatching.getInstance().delNativeCrashFile(appId);
    	 }catch (Throwable e){
    		 LogUtil.d(e.getMessage());
    	 }
    }

    /**
     * 上传错误信息（不执行任何操作）。
     * @param appId
     * @param caller
     */
    @Override
    public void doErrStackUpload(String appId,CCallback caller) {
    }


}
