/*
 * One leaderboard row, encoded by its generated kotlinx.serialization serializer with rank, name
 * and score as keys. encode turns a whole list into a compact JSON array, e.g.
 * [{"rank":1,"name":"a","score":10}] for one row.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * 排行榜条目。
 * - [rank]：名次
 * - [name]：显示名称
 * - [score]：分数
 */
@Serializable
data class Velriren_DataLbQuery(
    val rank: Int,
    val name: String,
    val score: Long,
) : JsonConvertible {
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    companion object {
        /** 将条目列表序列化为 JSON 字符串。 */
        @JvmStatic
        fun encode(list: List<Velriren_DataLbQuery>): String = Json.encodeToString(ListSerializer(serializer()), list)
    }
}
