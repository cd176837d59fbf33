/*
 * JsonUtils.toJsonElement uses this form instead of the object's text.
 */
package com.velriren.sdk.common.util

import kotlinx.serialization.json.JsonElement

/** An SDK data class that gives its own JSON form (used by JsonUtils.toJsonElement). */
interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
