package com.velriren.sdk.business.push

/**
 * Every callback is empty, so push events reach this listener and are ignored.
 */
class PushListener : PushListener2 {

    companion object {
        @JvmStatic
        fun initialize(){}
    }

    override fun onMessageReceived(map: Map<AdEventKey, Any>) {

    }

    override fun onNotificationOpened(map: Map<AdEventKey, Any>) {

    }

    override fun onNotificationClicked(map: Map<AdEventKey, Any>) {

    }

    override fun onNotificationDismissed(map: Map<AdEventKey, Any>) {

    }
}
