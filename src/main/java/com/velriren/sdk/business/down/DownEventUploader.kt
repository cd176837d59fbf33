/*
 * Asks the server for down data in the configured region, sending each event's synced version. The
 * callback gets a map of event name to version and data, or null when the request fails or the
 * response has no content object.
 */
package com.velriren.sdk.business.down

import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.serialization.json.JsonObject

class DownEventUploader {
    fun uploadEvents(
        events: Map<String, String>,
        fn: (Map<String, Pair<String, String>>?) -> Unit
    ) {
        val url = SdkCore.buildUrl(SdkCore.config.region, "/sdk/api1/down")
        val request = HttpRequest("POST", url)
        ChargeApi.request(request, mapOf("events" to JsonUtils.toJsonElement(events).toString()), 2) { error, response, _ ->
            if (error != null) {
                fn(null)
                return@request
            }

            val content = JsonUtils.getObject(response!!.json.value!!, "content")
            if (content == null) {
                ErrorReporter.report(ErrorEvent("requestDown_fail", "content empty"))
                fn(null)
                return@request
            }

            val result = mutableMapOf<String, Pair<String, String>>()
            // Entries that are not objects or lack a non-empty v are skipped, and a missing d
            // becomes empty, so {"seg":{"v":"3"}} gives seg to ("3", "").
            content.forEach { (key, value) ->
                if (value is JsonObject) {
                    val version = JsonUtils.getString(value, "v")
                    val data = JsonUtils.getString(value, "d") ?: ""
                    if (version != null && version.isNotEmpty()) {
                        result[key] = Pair(version, data)
                    }
                }
            }
            // An empty map, not null, means content held no usable entries.
            fn(result)
        }
    }
}
