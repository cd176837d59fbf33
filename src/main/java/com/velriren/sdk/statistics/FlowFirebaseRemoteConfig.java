/*
 * Wraps Firebase Remote Config as one shared instance that fetches remote values and stores them
 * in fields read through getters. `init` must run first. It records the first-open time, starts
 * the fetch, and on success reads the "update", "api_url", "login_types", "skip_third_adrevenue",
 * "ab_id", "ab_content" and "js_content" keys. The "update" value can open an update dialog. The
 * A/B and JS content are merged into one JSON string, which `getAbConfig` serves from cache only
 * after an `init` fetch succeeded, and otherwise fetches again.
 */
package com.VelriRen.sdk.statistics;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;

import com.VelriRen.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.VelriRen.sdk.commom.ApkInfo;
import com.VelriRen.sdk.commom.LogUtil;
import com.VelriRen.sdk.commom.SpUtil;
import com.VelriRen.sdk.commom.TimeUtil;
import com.VelriRen.sdk.statistics.interf.VelrirenSdkCallback;
import com.VelriRen.sdk.ui.fragment.UpdateDialogFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class FlowFirebaseRemoteConfig {

    private final static String TAG = "[FlowFirebaseRemoteConfig]";
    /**
     * Created eagerly when the class loads, so `getInstance` never returns null and every caller
     * shares one set of fields.
     */
    private static FlowFirebaseRemoteConfig instance = new FlowFirebaseRemoteConfig();
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Holds the merged A/B JSON built by `setAbTestConfig`, or the raw `js_content` when
     * `ab_content` is empty. It becomes "" when the merge throws.
     */
    private String ab_content = "";
    public String ab_id = "";
    private String initConfig = "";
    private String apiUrl = "";
    private String loginTypes = "";
    /**
     * Written only by `init`'s completion listener. While false, `getAbConfig` runs a new fetch on
     * every call, because its own fetch never sets this flag.
     */
    private boolean configIsSuccessful = false;
    /**
     * Stays "0" until a successful fetch replaces it with whatever string the remote key holds,
     * which may be empty.
     */
    private String skipThirdAdRevenue = "0";

    /**
     * Set to true when a successful fetch returns an empty api_url. Nothing shown resets it to
     * false.
     */
    private boolean apiIsEmpty = false;

    public String getSkipThirdAdRevenue() {
        return skipThirdAdRevenue;
    }

    public String getLoginTypes() {
        return loginTypes;
    }

    public static FlowFirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Filled by `setLoginTypesConfig` and handed out by reference from `getLoginList`.
     */
    private ArrayList<String> loginList = new ArrayList<>();

    /**
     * Reports through `callback.onFinished(1, ...)` on both success and failure. A null activity
     * returns early without invoking the callback at all. The listener is tied to the activity, so
     * it is removed if the activity stops before the task completes.
     */
    public void init(final Activity activity, final VelrirenSdkCallback callback) {
        if (activity == null) {
            LogUtil.e(TAG + "init err", new Throwable("FirebaseRemoteConfig init fail , activity is null"));
            return;
        }
        try {

            // Kept across calls, so repeated inits reuse the same Firebase instance.
            if (mFirebaseRemoteConfig == null) {
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            }

            //记录首次打开时间，并设置为Firebase用户属性
            setUserType(activity);

            // A 720-second (12-minute) minimum fetch interval: a fetch inside that window is
            // answered from Firebase's cached values instead of the network.
            FirebaseRemoteConfigSettings remoteConfigSettings
                    = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(720).build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
            // These calls are started without waiting for their results; only the
            // `fetchAndActivate` listener below decides what is read and stored.
            mFirebaseRemoteConfig.fetch();
            mFirebaseRemoteConfig.activate();

            mFirebaseRemoteConfig.getAll();
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            try {
                                // Stored on every completion, so a later failed init turns the
                                // cached path of `getAbConfig` off again.
                                configIsSuccessful = task.isSuccessful();
                                if (configIsSuccessful) {

                                    String updateConfig = mFirebaseRemoteConfig.getString("update");
                                    String apiUrlConfig = mFirebaseRemoteConfig.getString("api_url");
                                    String loginTypesConfig = mFirebaseRemoteConfig.getString("login_types");

                                    String js_content = mFirebaseRemoteConfig.getString("js_content");
                                    skipThirdAdRevenue = mFirebaseRemoteConfig.getString("skip_third_adrevenue");
                                    LogUtil.d(TAG + "skip_third_adrevenue:" + skipThirdAdRevenue);

                                    LogUtil.d(TAG + "initConfig:" + updateConfig);
                                    LogUtil.d(TAG + "apiUrl:" + apiUrlConfig);
                                    LogUtil.d(TAG + "loginTypes:" + loginTypesConfig);
                                    LogUtil.d(TAG + "js_content:" + js_content);
                                    // The update check runs before the API URL and login settings
                                    // are stored. Each setter catches its own errors, so a bad
                                    // "update" value does not block the others.
                                    setUpdateConfig(activity, updateConfig);
                                    setApiUrlConfig(apiUrlConfig);
                                    setLoginTypesConfig(loginTypesConfig);

                                    ab_id = mFirebaseRemoteConfig.getString("ab_id");
                                    String abcontent = mFirebaseRemoteConfig.getString("ab_content");
                                    setAbTestConfig(abcontent, js_content);

                                    LogUtil.d(TAG + "ab_id:" + ab_id);
                                    LogUtil.d(TAG + "abcontent:" + abcontent);

                                } else {

                                    // On failure every stored field keeps its previous value,
                                    // including defaults such as `skipThirdAdRevenue` "0".
                                    Exception exception = task.getException();
                                    if (exception == null) {
                                        LogUtil.e(TAG + "remoteConfigException", new Throwable("remoteConfig exception 並且exception為null"));
                                    } else {
                                        LogUtil.e(TAG + "remoteConfigException", exception);
                                    }
                                }

                            } catch (Throwable e) {
                                LogUtil.e(TAG + "init onComplete", "catch crash err", e);
                            }
                            // Placed after the try, so the callback fires once per completion even
                            // if reading the values throws.
                            callback.onFinished(1, new JSONObject());
                        }
                    });
        } catch (Throwable e) {
            // Reached only if setup throws before the listener is attached.
            callback.onFinished(1, new JSONObject());
            LogUtil.e(TAG + "init", "catch crash err", e);
        }
    }

    /**
     * The first-open time is written to SharedPreferences only when absent. Every later launch
     * therefore reports the same stored value as the Firebase user property.
     */
    private void setUserType(Activity activity) {
        String spName = "userdefaults";
        String userDefaultsKey = "flow_fopen_time";
        String flow_fopen_time = SpUtil.getInstance().getSpData(activity, spName, userDefaultsKey);
        if (TextUtils.isEmpty(flow_fopen_time)) {
            flow_fopen_time = TimeUtil.unixTimeString();
            SpUtil.getInstance().saveSp(activity, spName, userDefaultsKey, flow_fopen_time);
        }

        FlowFirebaseAnalytics.getInstance().setFirebaseUserProperty(userDefaultsKey, flow_fopen_time);
    }

    /**
     * After a successful init this answers from the cached ab_content. Otherwise it fetches again
     * and answers with whatever values are active, even if that fetch failed. If ab_content is not
     * valid JSON, or init never set up the remote config, it reports 1 with an empty JSON object.
     */
    public void getAbConfig(final Activity activity, final VelrirenSdkCallback callback) {
        if (configIsSuccessful) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("ret", 1);
                jo.put("msg", "success");
                if (TextUtils.isEmpty(ab_content)) {
                    jo.put("content", new JSONObject());
                } else {
                    jo.put("content", new JSONObject(ab_content));
                }
                callback.onFinished(1, jo);
            } catch (Throwable throwable) {
                callback.onFinished(1, new JSONObject());
            }
            return;
        }
        if (mFirebaseRemoteConfig == null) {
            callback.onFinished(1, new JSONObject());
            return;
        }
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // Runs whether or not the fetch succeeded, reading whatever values are currently
                // active.
                ab_id = mFirebaseRemoteConfig.getString("ab_id");
                String abcontent = mFirebaseRemoteConfig.getString("ab_content");
                String js_content = mFirebaseRemoteConfig.getString("js_content");

                setAbTestConfig(abcontent, js_content);

                try {
                    JSONObject jo = new JSONObject();
                    jo.put("ret", 1);
                    jo.put("msg", "success");
                    if (TextUtils.isEmpty(ab_content)) {
                        jo.put("content", new JSONObject());
                    } else {
                        jo.put("content", new JSONObject(ab_content));
                    }
                    callback.onFinished(1, jo);
                } catch (Throwable throwable) {
                    callback.onFinished(1, new JSONObject());
                }

            }
        });
    }

    /**
     * Merges the two JSON strings, with `abcontent` keys taking precedence. For example, ab
     * {"a":1} with js {"a":2,"b":3} gives {"a":1,"b":3}. An unparsable `js_content` is ignored. An
     * unparsable `abcontent` lands in the catch and clears `ab_content`.
     */
    private void setAbTestConfig(String abcontent, String js_content) {
        try {
            if (TextUtils.isEmpty(abcontent)) {
                // With no A/B content, `js_content` is stored unparsed. If it is not valid JSON,
                // `getAbConfig` will fall into its catch and report an empty object.
                ab_content = js_content;
                return;
            }
            JSONObject joAb = new JSONObject(abcontent);
            JSONObject joJs = null;
            if (!js_content.isEmpty()) {
                try {
                    joJs = new JSONObject(js_content);
                } catch (Throwable throwable) {
                    joJs = null;
                }
            }

            if (joJs != null) {
                //将js配置融入ab_content
                Iterator<String> keys = joJs.keys();
                while (keys.hasNext()) {
                    String jsKey = keys.next();
                    if (!joAb.has(jsKey)) {
                        joAb.put(jsKey, joJs.get(jsKey));
                    }
                }
            }

            ab_content = joAb.toString();
        } catch (Throwable e) {
            LogUtil.e("setAbTestConfig", "catch crash err", e);
            ab_content = "";
        }
    }

    /**
     * Expects "min,max,url". The split limit of 3 keeps any commas inside the URL. The dialog
     * shows only when the current version is strictly between min and max, so a version equal to
     * either bound gets no dialog.
     */
    private void setUpdateConfig(Activity activity, String updateConfig) {
        if (updateConfig.isEmpty()) {
            return;
        }
        try {
            String[] infos = updateConfig.split(",", 3);
            if (infos.length != 3) {
                throw new Exception("updateConfig 不能分割成长度为3的数组 " + "updateConfig:" + updateConfig);
            }
            // An empty min is allowed: it parses to 0, so every version below max qualifies.
            if (infos[1].isEmpty() || infos[2].isEmpty()) {
                throw new Exception("updateConfig max 或 url 为空 " + "updateConfig:" + updateConfig);
            }

            int min = parseVer(infos[0]);
            int max = parseVer(infos[1]);
            int curVer = parseVer(ApkInfo.getApkVersion(activity));
            if (max == 0) {
                throw new Exception("updateConfig max 解析后为0 " + "updateConfig:" + updateConfig);
            }
            if (min < curVer && curVer < max) {
                showUpdateFragment(activity, infos[2]);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG + "updateConfig", "catch crash err", e);
        }
    }

    /**
     * Gives each dot-separated part a weight in powers of 100, so "1.2.3" becomes 1*10000 + 2*100
     * + 3 = 10203. A non-numeric part stops the loop and returns the sum so far: "1.x" returns
     * 100.
     */
    private int parseVer(String ver) {
        if (ver.isEmpty()) {
            return 0;
        }
        int re = 0;
        try {
            String[] verShuZu = ver.split("\\.");
            for (int i = 0; i < verShuZu.length; i++) {
                int j = Integer.parseInt(verShuZu[i]);
                re += j * Math.pow(100, verShuZu.length - 1 - i);
            }
            LogUtil.d(TAG + "parseVer:" + re);
            return re;
        } catch (Throwable e) {
            LogUtil.e(TAG + "parseVer_err", e);
        }
        return re;
    }

    /**
     * Compares versions with their dots removed, so "1.2.3" becomes 123. An empty first field
     * means any remote version above the current one shows the dialog; otherwise the current
     * version must lie strictly between the two.
     */
    private void setInitConfig(String initConfig, Activity activity) {
        if (TextUtils.isEmpty(initConfig)) {
            return;
        }
        String[] infos = initConfig.split(",");

        if (TextUtils.isEmpty(infos[1])) {
            return;
        }

        String apkVersion = ApkInfo.getApkVersion(activity);
        try {
            int update = Integer.parseInt(infos[1].replace(".", ""));
            int curVersion = Integer.parseInt(apkVersion.replace(".", ""));
            if (TextUtils.isEmpty(infos[0])) {//版本号为空，只要线上版本大于当前版本就更新
                if (update > curVersion) {
                    showUpdateFragment(activity, infos[2]);
                }
            } else {
                int minUpdate = Integer.parseInt(infos[0].replace(".", ""));
                if (minUpdate < curVersion && curVersion < update) {
                    showUpdateFragment(activity, infos[2]);
                }
            }

        } catch (Throwable e) {
            LogUtil.e("setInitConfig", e);
        }
    }

    /**
     * Adds the dialog with no container and an empty tag. `commitAllowingStateLoss` keeps the
     * commit from throwing after the activity has saved its state, but the dialog can then be lost
     * on restore.
     */
    private void showUpdateFragment(Activity activity, String url) {
        try {
            UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
            updateDialogFragment.disableBackPress(false);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            updateDialogFragment.setBundleInfo(bundle);
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(updateDialogFragment, "");
            transaction.commitAllowingStateLoss();
        } catch (Throwable e) {
            LogUtil.e(TAG + "showUpdateFragment", "catch crash err", e);
        }
    }

    public boolean getIsApiEmpty() {
        return apiIsEmpty;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * A non-empty value replaces `apiUrl`. An empty one leaves the previous URL in place and only
     * raises `apiIsEmpty`.
     */
    public void setApiUrlConfig(String apiUrlConfig) {
        try {
            if (!TextUtils.isEmpty(apiUrlConfig)) {
                LogUtil.d(TAG + "setApiUrlConfig start " + "apiUrlConfig:" + apiUrlConfig);
                apiUrl = apiUrlConfig;
            } else {
                apiIsEmpty = true;
            }
        } catch (Throwable e) {
            LogUtil.e("setApiUrlConfig", "catch crash err", e);
        }
    }

    /**
     * Returns the live list, so callers see and share later changes.
     */
    public ArrayList<String> getLoginList() {
        return loginList;
    }

    /**
     * Each non-empty value replaces the list's items. Items are not trimmed, so "a, b" yields "a"
     * and " b".
     */
    public void setLoginTypesConfig(String loginTypesConfig) {
        try {
            if (!TextUtils.isEmpty(loginTypesConfig)) {
                String[] split = loginTypesConfig.split(",");
                loginList.clear();
                loginList.addAll(Arrays.asList(split));
            }
        } catch (Throwable e) {
            LogUtil.e("setLoginTypesConfig", "catch crash err", e);
        }
    }
}
