/*
 * A login result encoded by its generated serializer: toJsonElement gives the JSON tree for
 * JsonConvertible, and toString gives the same object as compact JSON text with keys uid, sid,
 * displayName, photoUrl, region and country.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * 登录结果。
 * - [uid]：用户id；[sid]：会话id
 * - [displayName]：显示名称；[photoUrl]：头像地址
 * - [region]：地区；[country]：国家
 */
@Serializable
data class Velriren_DataLogin(
    val uid: String,
    val sid: String,
    val displayName: String,
    val photoUrl: String,
    val region: String,
    val country: String,
) : JsonConvertible {
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    override fun toString(): String = Json.encodeToString(this)
}
