/*
 * Implements every PushListener2 callback as a no-op, so push events routed here are accepted and
 * dropped; initialize also does nothing.
 */
package com.velriren.sdk.business.push

class PushListener : PushListener2 {

    companion object {
        @JvmStatic
        fun initialize(){}
    }

    override fun onReg(map: Map<AdEventKey, Any>) {

    }

    override fun onAdRevenue(map: Map<AdEventKey, Any>) {

    }

    override fun onAdClick(map: Map<AdEventKey, Any>) {

    }

    override fun onLogin(map: Map<AdEventKey, Any>) {

    }
}
