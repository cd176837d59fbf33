/*
 * Names the fields an ad, sign-up or login event can carry: the ad's source, format, placement and
 * revenue, and the user's id, method and sign-up time.
 */
package com.velriren.sdk.business.push

/**
 * Keys of the data handed to the trackers with a [PushEventType] (ad revenue and click, sign-up and
 * login).
 */
enum class AdEventKey {
    AdPlatform,
    AdSource,
    AdFormat,
    AdUnitName,
    AdPrecision,
    AdPlacement,
    Value,
    Currency,
    UserId,
    UserMethod,
    UserRegTime,
}
