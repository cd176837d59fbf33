package com.velriren.sdk.business.login1

// A name tagged with optional flow metadata (app ID and channel).
internal class FlowPayload(
    val originalName: String,
    val appId: String?,
    val channel: String?
) {
    // Encodes the payload as "FLOW!APP@#|appId|channel|,originalName".
    fun encode(): String {
        val aid = appId ?: ""
        val ch = channel ?: ""
        // The empty first and last parts frame the fields, e.g. appId "a" and channel "c" give
        // "FLOW!APP@#|a|c|,name". A null field becomes empty, and parse reads it back as "", not
        // null.
        val parts = listOf("", aid, ch, "")
        val joined = parts.joinToString(separator = "|")
        return "FLOW!APP@#$joined,$originalName"
    }

    companion object {
        // Parses an encoded payload; a string without the flow prefix is taken as the original name.
        @JvmStatic
        fun parse(raw: String?): FlowPayload {
            var channel: String? = null
            var orig = raw
            if (raw != null) {
                val flag = raw.startsWith("FLOW!APP@#")
                if (flag) {
                    val content = raw.substring("FLOW!APP@#".length)
                    // With limit 2, only the first comma splits, so the name may contain commas.
                    val commaParts = content.split(',', limit = 2)
                    val left = commaParts[0]
                    val pipeParts = left.split('|')
                    val aid = if (pipeParts.size > 1) pipeParts[1] else null
                    val ch = if (pipeParts.size > 2) pipeParts[2] else null
                    channel = ch
                    // An encoded string without a comma yields an empty name.
                    orig = if (commaParts.size > 1) commaParts[1] else ""
                    return FlowPayload(orig ?: "", aid, channel)
                }
            }
            // A null or unprefixed string becomes the name as is, or "" for null, with no
            // metadata.
            return FlowPayload(orig ?: "", null, channel)
        }
    }
}
