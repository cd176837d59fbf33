/*
 * Leaderboard user options decoded from JSON. parse gives null for JSON null and for any decode
 * failure, and takeIf turns a whitespace-only name into null too, e.g. {"name":"  "}.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.CommonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * 排行榜用户信息。
 * - [name]：显示名称
 * A missing or blank name is invalid.
 */
@Serializable
data class Velriren_LbUserUpdateOptions(
    val name: String,
) {
    companion object {
        @JvmStatic
        fun parse(s: String): Velriren_LbUserUpdateOptions? {
            return try {
                CommonUtils.json().decodeFromString(serializer().nullable, s)?.takeIf { it.name.isNotBlank() }
            } catch (_: Throwable) {
                null
            }
        }
    }
}
