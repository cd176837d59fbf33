package com.velriren.sdk.business.push;

import java.util.Map;

/**
 * Every event delivers its payload as a map keyed by AdEventKey.
 */
public interface PushListener2 {

    public void onReg(Map<AdEventKey, ? extends Object> data);

    public void onAdRevenue(Map<AdEventKey, ? extends Object> data);

    public void onAdClick(Map<AdEventKey, ? extends Object> data);

    public void onLogin(Map<AdEventKey, ? extends Object> data);
}
