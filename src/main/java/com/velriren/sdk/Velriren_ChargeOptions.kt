/*
 * Holds the public charge parameters, built either directly or from a JSON string through parse.
 * Every path, including parse and clone, goes through the primary constructor, so each instance
 * runs productId through Passthrough.passthrough exactly once. The secondary constructor and clone
 * both pass a null roleLevel.
 */
package com.velriren.sdk

import com.velriren.sdk.business.charge.Passthrough
import com.velriren.sdk.common.util.JsonMapUtil
import com.velriren.sdk.common.util.JsonUtils

/**
 * 公开充值参数；[productId] 在构造时经 [Passthrough] 处理。
 */
class Velriren_ChargeOptions(
    productId: String,
    val ext: String? = null,
    val roleId: String? = null,
    val roleName: String? = null,
    val serverId: String? = null,
    /** 游戏在支付平台配置的商品id。 */
    val gameProductId: String? = null,
    val roleLevel: Long? = null,
) {
    /**
     * This property shadows the constructor argument of the same name, so callers only ever see
     * the processed value, never the raw one passed in.
     */
    val productId: String = Passthrough.passthrough(productId)

    // 不带 roleLevel 的构造器，各参数均不可为 null。
    constructor(
        productId: String,
        ext: String,
        roleId: String,
        roleName: String,
        serverId: String,
        gameProductId: String,
    ) : this(productId, ext, roleId, roleName, serverId, gameProductId, null)

    companion object {
        /**
         * 从 JSON 字符串解析，无法解析为对象时返回 null。
         * 支持字段：
         *  - "productId":String    商品ID（缺失时为空串）
         *  - "consume_ext":String  扩展字段
         *  - "roleId":String       角色ID
         *  - "roleName":String     角色名称
         *  - "serverId":String     服务器ID
         *  - "gameProductId":String 游戏在支付平台的商品id
         *  - "roleLevel":Long      角色等级
         */
        fun parse(s: String): Velriren_ChargeOptions? {
            // If JsonMapUtil.toMap gives null, parse returns null rather than an object with every
            // field empty.
            val map = JsonMapUtil.toMap(s) ?: return null
            // Only productId falls back to an empty string when missing; the other fields stay
            // null. ext is read from the "consume_ext" key, not "ext".
            return Velriren_ChargeOptions(
                productId = JsonUtils.getString(map, "productId").orEmpty(),
                ext = JsonUtils.getString(map, "consume_ext"),
                roleId = JsonUtils.getString(map, "roleId"),
                roleName = JsonUtils.getString(map, "roleName"),
                serverId = JsonUtils.getString(map, "serverId"),
                gameProductId = JsonUtils.getString(map, "gameProductId"),
                roleLevel = JsonUtils.getLong(map, "roleLevel"),
            )
        }
    }

    /** 以新的商品id复制，[roleLevel] 不保留。 */
    internal fun clone(productId: String): Velriren_ChargeOptions {
        // The productId parameter here shadows the property, so the new id is what gets processed
        // by Passthrough; the explicit null drops roleLevel.
        return Velriren_ChargeOptions(productId, ext, roleId, roleName, serverId, gameProductId, null)
    }

    /** [ext] 或 [gameProductId] 非空时为 true。 */
    internal fun hasExt(): Boolean = !ext.isNullOrEmpty() || !gameProductId.isNullOrEmpty()
}
