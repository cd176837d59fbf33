/*
 * Reads typed values from a JsonObject and converts whole trees between JSON and plain Kotlin
 * values. The getters never throw on a missing key or a value of the wrong kind, because the casts
 * use as? and the primitive accessors return null. toDataAuto maps a quoted "5" to String, an
 * unquoted 5 to Long 5, and 1.5 to Double. toJsonElement goes the other way, recursing through
 * maps, collections and arrays.
 */
package com.velriren.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Null-safe reads from a JsonObject (null when the key is missing or holds another kind of value)
 * and conversion between plain values and JSON.
 */
object JsonUtils {

    fun getObject(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject

    fun getArray(obj: JsonObject, key: String): JsonArray? = obj[key] as? JsonArray

    fun getString(obj: JsonObject, key: String): String? = obj[key]?.let(::asString)

    /** A number, or a string holding one; else default. */
    fun getLong(obj: JsonObject, key: String, default: Long? = null): Long? =
        (obj[key] as? JsonPrimitive)?.longOrNull ?: default

    /**
     * A number such as 1 gives null here, not true.
     */
    fun getBoolean(obj: JsonObject, key: String): Boolean? = (obj[key] as? JsonPrimitive)?.booleanOrNull

    /** A primitive's content, an object's or array's JSON text, null for JSON null. */
    fun asString(e: JsonElement): String? = when (e) {
        is JsonNull -> null
        is JsonPrimitive -> e.content
        else -> e.toString()
    }

    /** JSON to plain values: String, Boolean, Long or Double, Map<String, Any?>, List<Any?>, null. */
    fun toDataAuto(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValues { toDataAuto(it.value) }
        is JsonArray -> e.map(::toDataAuto)
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
    }

    /** Plain values (maps, lists, arrays, JsonConvertible, primitives) to JSON; others as their text. */
    fun toJsonElement(v: Any?): JsonElement = when (v) {
        // The order of the cases matters: JsonElement and JsonConvertible are checked before the
        // generic types. Map keys become their toString(), so mapOf(1 to listOf("a", null)) gives
        // {"1":["a",null]}. A Char or an enum falls to else and becomes a string.
        null -> JsonNull
        is JsonElement -> v
        is JsonConvertible -> v.toJsonElement()
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, value) -> k.toString() to toJsonElement(value) })
        is Iterable<*> -> JsonArray(v.map(::toJsonElement))
        is Array<*> -> JsonArray(v.map(::toJsonElement))
        else -> JsonPrimitive(v.toString())
    }

    /** A list to a JSON array; null gives an empty array. */
    fun toJsonArray(list: List<*>?): JsonArray = JsonArray(list.orEmpty().map(::toJsonElement))
}
