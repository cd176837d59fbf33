/*
 * Sends ad click and revenue analytics. Each event is posted as an app log to "/flowsdk/ad"
 * through trackAdEvent and also dispatched as a push event keyed by AdEventKey. trackAdEvent adds
 * the ad's label and id to the caller's map and wraps it with union, code and event, then adds
 * role fields when a login is recorded. eventNames turns an ad label into the format name used in
 * push events.
 */
package com.velriren.sdk.business.ad1

import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.push.AdEventKey
import com.velriren.sdk.business.push.PushDispatcher
import com.velriren.sdk.business.push.PushEventType
import com.velriren.sdk.common.util.BundleUtils

/**
 * 广告埋点: 事件上报 + 推送事件.
 */
object AdEventTracker {
    /**
     * 广告事件追踪 - 上报数据
     */
    fun trackAdEvent(
        event: String, // 事件名, 如 click, revenue
        ad: AdInfo,
        union: String?,
        code: String?,
        data: MutableMap<String, String?> // 额外数据
    ) {
        // Writes into the caller's map, so the map passed in is changed, and any "adtype" or "id"
        // the caller set is overwritten.
        data["adtype"] = ad.label
        data["id"] = ad.id
        val eventData = mutableMapOf<String, Any?>(
            "union" to AdUtils.platformCode(union),
            "code" to code,
            "event" to event,
            "data" to data
        )
        // Role fields are added only for a logged-in user, and otherwise the log carries none.
        val lr = SdkCore.loginRecorder
        if (lr.isLoggedIn()) {
            eventData["_rid"] = lr.roleId.value
            eventData["_rnm"] = lr.roleName.value
            eventData["_sid"] = lr.serverId.value
            eventData["_rlv"] = lr.roleLevel.value
        }
        SdkCore.pushManager.value.postAppLog("/flowsdk/ad", eventData)
    }

    fun trackAdClick(ad: AdInfo, pad: AdRevenue, pname: String) {
        // The adUnit becomes union through AdUtils.platformCode and creativeId becomes code, while
        // network and placement go into the inner map as runion and rcode.
        trackAdEvent("click", ad, pad.adUnit, pad.creativeId, mutableMapOf("pname" to pname, "runion" to pad.network, "rcode" to pad.placement))
        PushDispatcher.dispatch(PushEventType.AdClick, mapOf(AdEventKey.AdPlatform to pad.adUnit, AdEventKey.AdFormat to (eventNames[ad.label] ?: ""), AdEventKey.AdUnitName to pad.creativeId))
    }

    fun trackAdRevenue(ad: AdInfo, pad: AdRevenue, pname: String) {
        // recpm is the string returned by formatRevenue(revenue, 4), and a null format becomes an
        // empty precision.
        val recpm = BundleUtils.formatRevenue(pad.revenue, 4)
        val data = mutableMapOf<String, String?>(
            "pname" to pname,
            "runion" to pad.network,
            "rcode" to pad.placement,
            "recpm" to recpm,
            "precision" to (pad.format ?: ""),
            "currency" to pad.currency
        )
        val lr = SdkCore.loginRecorder
        // Role fields land in the inner data map here, and trackAdEvent adds them again at the top
        // level, so a logged-in revenue log carries them twice.
        if (lr.isLoggedIn()) {
            data["_rid"] = lr.roleId.value
            data["_rnm"] = lr.roleName.value
            data["_sid"] = lr.serverId.value
            data["_rlv"] = lr.roleLevel.value
        }
        // After logging, the push event sends Value as revenue divided by 1000, so a revenue of
        // 2.5 is dispatched as 0.0025.
        trackAdEvent("revenue", ad, pad.adUnit, pad.creativeId, data)

        //  收入上报
        PushDispatcher.dispatch(PushEventType.AdRevenue, mapOf(AdEventKey.AdPlatform to pad.adUnit, AdEventKey.AdSource to pad.network, AdEventKey.AdFormat to (eventNames[ad.label] ?: ""), AdEventKey.AdUnitName to pad.creativeId, AdEventKey.AdPrecision to (pad.format ?: ""), AdEventKey.AdPlacement to (pad.placement ?: ""), AdEventKey.Value to pad.revenue / 1000.0, AdEventKey.Currency to pad.currency))
    }

    /**
     * A label missing from this map yields an empty AdFormat in push events.
     */
    val eventNames = mapOf(AdUtils.typeAppOpen to "app_open", AdUtils.typeInterstitial to "interstitial", AdUtils.typeReward to "rewarded_video", AdUtils.typeBanner to "banner")
}
