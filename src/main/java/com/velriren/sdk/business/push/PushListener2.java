package com.velriren.sdk.business.push;

import java.util.Map;

/**
 * Every event delivers its payload as a map keyed by AdEventKey.
 */
public interface PushListener2 {

    public void onMessageReceived(Map<AdEventKey, ? extends Object> data);

    public void onNotificationOpened(Map<AdEventKey, ? extends Object> data);

    public void onNotificationClicked(Map<AdEventKey, ? extends Object> data);

    public void onNotificationDismissed(Map<AdEventKey, ? extends Object> data);
}
