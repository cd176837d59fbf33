/*
 * Runs fn at once when extraData is null or has no "ty" key. Otherwise it posts extraData and fn
 * to the thirdExtraCode listener instead of running it.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.business.ResultCodes
import com.velriren.sdk.common.event.EventBus

import kotlin.Pair

import kotlinx.serialization.json.JsonObject

internal object TypeGate {
    fun runWithTypeCheck(extraData: JsonObject?, fn: () -> Unit) {
        val tyFieldKey = "ty"
        if (extraData?.containsKey(tyFieldKey) != true) {
            fn()
        } else {
            EventBus.post(ResultCodes.thirdExtraCode, Pair(extraData!!, fn))
        }
    }
}
