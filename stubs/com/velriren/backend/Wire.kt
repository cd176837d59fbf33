// Part of the stand-in for the SDK's server (see Backend.kt): request and reply forms, parsing of
// query/form/JSON params, the reply envelope and the wire encodings the SDK uses.
package com.velriren.backend

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.net.URLDecoder
import java.util.Base64

/** A request: method, path, and its params (query, form body or JSON object body, merged). */
class Call(val method: String, val path: String, val params: Map<String, String>, val body: String) {
    operator fun get(key: String): String? = params[key]

    /** The caller's session token (ChargeApi sends it as "session"). */
    val session: String? get() = params["session"]
}

class Reply(val status: Int, val body: String, val contentType: String = "text/plain; charset=utf-8")

object Wire {
    fun readCall(exchange: HttpExchange): Call {
        val uri = exchange.requestURI
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val params = LinkedHashMap<String, String>()
        params.putAll(parseForm(uri.rawQuery))
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (body.isNotBlank()) {
            if (type.contains("json") || body.trimStart().startsWith("{")) params.putAll(parseJsonObject(body))
            else params.putAll(parseForm(body))
        }
        return Call(exchange.requestMethod, uri.path, params, body)
    }

    fun parseForm(s: String?): Map<String, String> {
        if (s.isNullOrEmpty()) return emptyMap()
        return s.split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    /** Top-level fields of a JSON object as strings (nested values as their JSON text). */
    fun parseJsonObject(s: String): Map<String, String> = try {
        (Json.parseToJsonElement(s) as? JsonObject)?.mapValues { (_, v) ->
            if (v is JsonPrimitive) v.contentOrNull.orEmpty() else v.toString()
        } ?: emptyMap()
    } catch (_: Exception) {
        emptyMap()
    }

    /** The reply envelope: {"ret": ret, "msg": msg, "content": content}. ret 1 = done. */
    fun envelope(ret: Int, msg: String, content: JsonElement? = null): Reply {
        val map = linkedMapOf<String, JsonElement>("ret" to JsonPrimitive(ret), "msg" to JsonPrimitive(msg))
        if (content != null && content != JsonNull) map["content"] = content
        return Reply(200, JsonObject(map).toString(), "application/json; charset=utf-8")
    }

    fun ok(content: JsonElement? = null) = envelope(1, "ok", content)

    fun fail(msg: String, ret: Int = 0) = envelope(ret, msg)

    fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

    fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
        is Iterable<*> -> JsonArray(v.map { json(it) })
        else -> JsonPrimitive(v.toString())
    }

    /** A HashedText value as sent: Base64 of the text's UTF-8 bytes. Null when not Base64. */
    fun unhash(s: String?): String? = try {
        s?.let { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * A result field in the form the SDK reads with TimeUtil.decode: a two-letter tag, then the
     * Base64 of the fields joined by "_^".
     */
    fun encodeResult(tag: String, vararg fields: String): String =
        tag + Base64.getEncoder().encodeToString(fields.joinToString("_^").toByteArray(Charsets.UTF_8))
}
