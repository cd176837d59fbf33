/*
 * Holds what an initialization reports and builds it as a JSON object for JsonConvertible. The
 * keys follow the map's insertion order (os, did, appv, pkgv, sdkv, login_types, debug, screen),
 * and extra is never put in. debug and screen become JSON booleans and the rest become strings.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.JsonConvertible
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 初始化结果。
 * - [sdkv]：SDK 版本；[did]：设备id；[appv]：游戏版本；[pkgv]：包版本；[os]：系统
 * - [login_types]：可用登录方式，逗号分隔
 * - [debug]：是否调试模式；[screen]：是否由启动链接打开
 * - [extra]：保留，不输出
 */
class Velriren_DataInit(
    val sdkv: String,
    val did: String,
    val appv: String,
    val pkgv: String,
    val os: String,
    val login_types: String,
    val debug: Boolean,
    val screen: Boolean,
    val extra: Boolean,
) : JsonConvertible {
    override fun toJsonElement(): JsonElement =
        JsonObject(
            mapOf(
                "os" to JsonPrimitive(os),
                "did" to JsonPrimitive(did),
                "appv" to JsonPrimitive(appv),
                "pkgv" to JsonPrimitive(pkgv),
                "sdkv" to JsonPrimitive(sdkv),
                "login_types" to JsonPrimitive(login_types),
                "debug" to JsonPrimitive(debug),
                "screen" to JsonPrimitive(screen),
            )
        )

    /**
     * Gives the same compact JSON text as toJsonElement, so string concatenation or logging shows
     * the object as JSON.
     */
    override fun toString(): String = toJsonElement().toString()
}
