package com.velriren.sdk

import com.velriren.sdk.common.util.CommonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * 排行榜用户信息。
 * - [name]：显示名称
 * - [avatar]：头像地址
 */
@Serializable
data class Velriren_LbUserUpdateOptions(
    val name: String = "",
    val avatar: String = "",
) {
    companion object {
        @JvmStatic
        fun parse(s: String): Velriren_LbUserUpdateOptions? {
            return try {
                CommonUtils.json().decodeFromString(serializer().nullable, s)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
