/*
 * Leaderboard query options decoded from JSON; type falls back to global when absent. parse gives
 * null for JSON null, for text that fails to decode, and for a blank id, so {"id":" "} gives null
 * while {"id":"a"} gives id a with type global.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.CommonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * 排行榜设置。
 * - [id]：排行榜id
 * - [type]：排行榜范围
 * A missing or blank id is invalid.
 */
@Serializable
data class Velriren_LbQueryInitOptions(
    val id: String,
    val type: Type = Type.global,
) {
    @Suppress("EnumEntryName")
    enum class Type { global }

    companion object {
        @JvmStatic
        fun parse(s: String): Velriren_LbQueryInitOptions? {
            return try {
                CommonUtils.json().decodeFromString(serializer().nullable, s)?.takeIf { it.id.isNotBlank() }
            } catch (_: Throwable) {
                null
            }
        }
    }
}
