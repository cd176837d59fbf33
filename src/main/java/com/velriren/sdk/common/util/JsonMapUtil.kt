/*
 * Parses text into a JsonObject. Malformed text and valid JSON that is not an object, such as an
 * array or a number, both give null.
 */
package com.velriren.sdk.common.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object JsonMapUtil {
    /** Parses s as a JSON object; null when s is not one. */
    fun toMap(s: String): JsonObject? = try {
        Json.parseToJsonElement(s) as? JsonObject
    } catch (_: Exception) {
        null
    }
}
