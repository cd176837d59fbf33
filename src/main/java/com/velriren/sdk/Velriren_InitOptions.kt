/*
 * Initialization options decoded from JSON. parse gives null for the JSON literal null and for any
 * text that fails to decode, such as one without appv, while a missing showSdkPrivacy becomes
 * false.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.CommonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * 初始化参数。
 * - [appv]：游戏版本
 * - [showSdkPrivacy]：是否显示 SDK 隐私协议
 */
@Serializable
data class Velriren_InitOptions(
    val appv: String,
    val showSdkPrivacy: Boolean = false,
) {
    companion object {
        @JvmStatic
        fun parse(s: String): Velriren_InitOptions? {
            return try {
                CommonUtils.json().decodeFromString(serializer().nullable, s)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
