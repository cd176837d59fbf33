/*
 * Carries the result data of a charge and renders it as JSON through JsonConvertible. productId is
 * processed by Passthrough on construction, and toString reuses the JSON form.
 */
package com.velriren.sdk

import com.velriren.sdk.business.charge.Passthrough
import com.velriren.sdk.common.util.JsonConvertible
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 公开充值回调数据。字段全部非空。
 * - [orderSn]：订单号
 * - [consume_ext]：扩展字段
 * - [productId]：商品id，构造时经 [Passthrough] 处理
 * - [productType]：商品类型
 * - [is_effect]：是否生效
 * - [expires]：过期时间
 */
class Velriren_DataCharge(
    val orderSn: String,
    val consume_ext: String,
    productId: String,
    val productType: Int,
    val is_effect: Boolean,
    val expires: Long,
) : JsonConvertible {
    val productId: String = Passthrough.passthrough(productId)

    /**
     * The keys match the property names exactly, and productId emits the processed value rather
     * than the raw constructor argument.
     */
    override fun toJsonElement(): JsonElement =
        JsonObject(
            mapOf(
                "orderSn" to JsonPrimitive(orderSn),
                "consume_ext" to JsonPrimitive(consume_ext),
                "productId" to JsonPrimitive(productId),
                "productType" to JsonPrimitive(productType),
                "is_effect" to JsonPrimitive(is_effect),
                "expires" to JsonPrimitive(expires),
            )
        )

    /**
     * String output is the compact JSON text, so logging an instance prints its JSON object.
     */
    override fun toString(): String = toJsonElement().toString()
}
