/*
 * Holds attribution data from two separate sources and reports the user's origin once both have
 * arrived. Each `setState` call ORs its bits into `state`; when the value equals 3 and a callback
 * is registered, the media source and related fields are saved to SharedPreferences and
 * `FlowInviteCallback` reports "from", "name" and "ext". Registering the callback after `state`
 * reaches 3 replays the report immediately.
 */
package com.VelriRen.sdk.statistics;

import android.text.TextUtils;

import com.VelriRen.sdk.VelrirenApplication;
import com.VelriRen.sdk.api.VelrirenDefCallback;
import com.VelriRen.sdk.commom.LogUtil;
import com.VelriRen.sdk.commom.MyCommon;
import com.VelriRen.sdk.commom.SpUtil;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class FlowInviteStateManage {
    private final static String TAG = MyCommon.getClassTag(FlowInviteStateManage.class);
    /**
     * Volatile so that a callback set on one thread is seen by a `setState` running on another.
     */
    private volatile VelrirenDefCallback callback;
    /**
     * A bitmask that is never cleared. Calling with 1 and then 2, or with 3 once, yields 3; any
     * extra bit such as 4 keeps it from ever equalling 3 again.
     */
    private volatile int state = 0;
    private Map<String, Object> map = new ConcurrentHashMap<>();
    /**
     * Static and shared by all callers. It keeps its last value when a later map carries a null
     * media_source.
     */
    private static volatile String mediaSource = "";
    public static final String spKey = "FlowInviteStateManageSpKey";

    private FlowInviteStateManage() {

    }

    public static FlowInviteStateManage getInstance() {
        return FlowInviteStateManageHolder.instance;
    }

    /**
     * Each registration made while `state` is 3 fires the callback again, using the `mediaSource`
     * saved by the last completing `setState`.
     */
    public void setInviteCallBack(final VelrirenDefCallback callback) {
        this.callback = callback;
        if (state == 3 && this.callback != null) {
            FlowInviteCallback();
        }
    }

    public void setState(int state, Map<String, Object> map) {
        LogUtil.d(TAG + "-setState state:" + state);
        // OR rather than assignment, so the two sources may report in either order.
        FlowInviteStateManage.this.state = FlowInviteStateManage.this.state | state;

        if (map != null) {
            // A non-null map replaces the previous one as a whole; entries are not merged.
            FlowInviteStateManage.this.map = map;
        }

        if (FlowInviteStateManage.this.map == null) {
            return;
        }

        // Every `setState` call after `state` reaches 3 repeats the saving and the callback.
        if (FlowInviteStateManage.this.state == 3 && FlowInviteStateManage.this.callback != null) {

            try {
                if (FlowInviteStateManage.this.map.containsKey("media_source")) {
                    Object mediaSourceObj = FlowInviteStateManage.this.map.get("media_source");
                    //有media_source字段也不能保证有值
                    if (mediaSourceObj != null) {
                        mediaSource = mediaSourceObj.toString();
                        SpUtil.getInstance().saveSp(VelrirenApplication.getApp(), spKey, "media_source", mediaSource);
                    }
                } else {
                    // When the key is absent, the value saved by an earlier run is used, so
                    // attribution survives a later map that lacks it.
                    mediaSource = SpUtil.getInstance().getSpData(VelrirenApplication.getApp(), spKey, "media_source");
                }

                // af_sub1, campaign and af_sub2 are saved only when a media source is known.
                if (!TextUtils.isEmpty(mediaSource)) {
                    if (FlowInviteStateManage.this.map.containsKey("af_sub1")) {
                        Object af_sub1Obj = FlowInviteStateManage.this.map.get("af_sub1");
                        if (af_sub1Obj != null) {
                            String name = af_sub1Obj.toString();
                            // The one-argument decode uses the platform default charset and turns
                            // '+' into a space. A malformed percent sequence keeps the raw value.
                            try {
                                name = URLDecoder.decode(name);
                            } catch (IllegalArgumentException e) {
                            }
                            SpUtil.getInstance().saveSp(VelrirenApplication.getApp(), spKey, "af_sub1", name);
                        }
                    }

                    if (FlowInviteStateManage.this.map.containsKey("campaign")) {
                        Object campaignObj = FlowInviteStateManage.this.map.get("campaign");
                        if (campaignObj != null) {
                            String campaign = campaignObj.toString();
                            SpUtil.getInstance().saveSp(VelrirenApplication.getApp(), spKey, "campaign", campaign);
                        }
                    }

                    if (FlowInviteStateManage.this.map.containsKey("af_sub2")) {
                        Object af_sub2Obj = FlowInviteStateManage.this.map.get("af_sub2");
                        if (af_sub2Obj != null) {
                            String af_sub2 = af_sub2Obj.toString();
                            if (TextUtils.isEmpty(af_sub2)) {
                                af_sub2 = "";
                            }
                            SpUtil.getInstance().saveSp(VelrirenApplication.getApp(), spKey, "af_sub2", af_sub2);
                        }
                    }

                }

            } catch (Throwable e) {
                LogUtil.printErrMsg("-setState state = 3", e);
            } finally {
                // In `finally`, so the callback still fires if saving throws.
                FlowInviteCallback();
            }
        }
    }

    /**
     * Uses the static `mediaSource` and the campaign and af_sub2 values saved in
     * SharedPreferences. af_sub1 is saved but not read here.
     */
    public void FlowInviteCallback() {
        if (callback == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("ret", 1);
            data.put("msg", "success");


            int from = 0;//0表示自然量，普通用户 1：被邀请 2：分享用户
            if (!TextUtils.isEmpty(mediaSource)) {
                if (mediaSource.equals("share")) {
                    from = 2;
                } else if (mediaSource.equals("invite")) {
                    from = 1;
                } else {
                    from = 0;//值不等于“share”或者“invite”时，认为是自然用户
                }
            } else {
                //为空判定为自然用户
                from = 0;
            }
            data.put("from", from);
            if (from != 0) {
                String campaign = SpUtil.getInstance().getSpData(VelrirenApplication.getApp(), spKey, "campaign");
                String af_sub2 = SpUtil.getInstance().getSpData(VelrirenApplication.getApp(), spKey, "af_sub2");
                if (!TextUtils.isEmpty(campaign) && campaign.contains("+")) {
                    //取campaign中第一个"+"之后的部分，没有"+"时不带name
                    String[] split = campaign.split("\\+",2);
                    data.put("name", split[1]);
                }
                // "ext" is added whenever "from" is 1 or 2, holding whatever `getSpData` returned
                // for af_sub2.
                data.put("ext", af_sub2);
            }
            if (callback != null) {
                callback.onFinished(1, data);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG + "-FlowInviteCallback", "catch crash err", e);
            if (callback != null) {
                // The only path reporting code 0: building the JSON data threw.
                callback.onFinished(0, MyCommon.failCallback("fail"));
            }
        }
    }

    /**
     * The holder class defers creating the instance until `getInstance` is first called; the JVM's
     * class initialization guarantees a single instance.
     */
    private static class FlowInviteStateManageHolder {
        private static FlowInviteStateManage instance = new FlowInviteStateManage();
    }
}
