/*
 * Handles the event by opening ChargeWebDialog at the "ty" URL from the order's JSON extra. When
 * that key is missing, the dialog gets an empty string, because orEmpty turns null into "".
 */
package com.velriren.sdk.business

import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Receiver of ResultCodes.thirdExtraCode: an order whose extra carries a "ty" URL (TypeGate) is
 * paid on that web page instead of the store, in ChargeWebDialog, which answers the Charge call.
 */
object OnToyoRef : (Int, Pair<JsonObject, () -> Unit>, EventHandlerContext) -> Unit {
    override fun invoke(id: Int, data: Pair<JsonObject, () -> Unit>, context: EventHandlerContext) {
        ChargeWebDialog().showChargeUrl(JsonUtils.getString(data.first, "ty").orEmpty())
    }
}
