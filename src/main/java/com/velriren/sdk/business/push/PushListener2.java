package com.velriren.sdk.business.push;

import java.util.Map;

/**
 * Every event delivers its payload as a map keyed by PushKey.
 */
public interface PushListener2 {

    public void onMessageReceived(Map<PushKey, ? extends Object> data);

    public void onNotificationOpened(Map<PushKey, ? extends Object> data);

    public void onNotificationClicked(Map<PushKey, ? extends Object> data);

    public void onNotificationDismissed(Map<PushKey, ? extends Object> data);
}
