/*
 * Share options decoded from JSON, with text and url both empty when absent. {} and {"text":""}
 * decode but give null, while {"url":"u"} gives options with empty text.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.CommonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * 社交分享参数。
 * - [text]：分享文字
 * - [url]：分享链接
 */
@Serializable
data class Velriren_SocialShareOptions(
    val text: String = "",
    val url: String = "",
) {
    companion object {
        /** A null or invalid string, or one with neither text nor url, gives null. */
        @JvmStatic
        fun parse(s: String?): Velriren_SocialShareOptions? {
            if (s == null) return null
            return try {
                CommonUtils.json().decodeFromString(serializer().nullable, s)
                    ?.takeIf { it.text.isNotEmpty() || it.url.isNotEmpty() }
            } catch (_: Throwable) {
                null
            }
        }
    }
}
