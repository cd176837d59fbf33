/*
 * Public user info that kotlinx.serialization encodes with its generated serializer.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * 公开用户信息。
 * - [uid]：用户id
 * - [displayName]：显示名称
 * - [photoUrl]：头像地址
 * - [region]：地区，可为 null
 * - [country]：国家，可为 null
 */
@Serializable
data class Velriren_DataGetUser(
    val uid: String,
    val displayName: String,
    val photoUrl: String,
    val region: String?,
    val country: String?
) : JsonConvertible {
    /**
     * Uses the default Json configuration, which writes a null region or country as an explicit
     * JSON null.
     */
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    /**
     * Replaces the data class's generated toString, so the output is JSON text.
     */
    override fun toString(): String = Json.encodeToString(this)
}
