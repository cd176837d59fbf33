/*
 * Describes one purchasable product and serializes it, alone or in a list, to JSON. productId is
 * processed by Passthrough on construction, and encode turns a whole list into one JSON array
 * string.
 */
package com.velriren.sdk

import com.velriren.sdk.business.charge.Passthrough
import com.velriren.sdk.common.util.JsonConvertible
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 公开商品数据。
 * - [productId]：商品id，构造时经 [Passthrough] 处理
 * - [money]：价格金额
 * - [num]：数量
 * - [currency]：币种
 * - [gameProductIds]：游戏在支付平台对应的商品id，可为 null
 */
class Velriren_DataChargeProduct(
    productId: String,
    val money: String,
    val num: String,
    val currency: String,
    val gameProductIds: List<String>?,
) : JsonConvertible {
    val productId: String = Passthrough.passthrough(productId)

    /**
     * How a null gameProductIds list appears in the output is left to JsonUtils.toJsonArray.
     */
    override fun toJsonElement(): JsonElement =
        JsonObject(
            mapOf(
                "productId" to JsonPrimitive(productId),
                "money" to JsonPrimitive(money),
                "num" to JsonPrimitive(num),
                "currency" to JsonPrimitive(currency),
                "gameProductIds" to JsonUtils.toJsonArray(gameProductIds),
            )
        )

    /**
     * String output is the same JSON object text that toJsonElement builds.
     */
    override fun toString(): String = toJsonElement().toString()

    companion object {
        /** 将商品列表序列化为 JSON 字符串。 */
        @JvmStatic
        fun encode(list: List<Velriren_DataChargeProduct>): String = JsonUtils.toJsonArray(list).toString()
    }
}
