/*
 * Holds one answer's status and text. The JSON parse runs only when json.value is first read, and
 * a parse error or a non-object result gives null.
 */
package com.velriren.sdk.common.http

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * status, the body as text (body()) and the body parsed as a JSON object (json.value, null when
 * it is not one).
 */
class HttpResponse(val status: Int, private val text: String) {
    val json: Lazy<JsonObject?> = lazy {
        try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        }
    }

    fun body(): String? = text

    override fun toString() = "$status $text"
}
