/*
 * Transfer credentials whose toString is their compact JSON form, e.g.
 * {"transferId":"x","transferPwd":"y"}.
 */
package com.velriren.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 转移信息。
 * - [transferId]：转移码
 * - [transferPwd]：转移密码
 */
@Serializable
data class Velriren_DataTransferInfo(
    val transferId: String,
    val transferPwd: String,
) {
    override fun toString(): String = Json.encodeToString(this)
}
