package com.velriren.sdk.common.util

import com.velriren.sdk.N1

// The SDK's hidden literals are turned into text by its native library (N1); without it these
// throw and the callers' own error paths run.

/** The text an encoded literal of the code stands for. */
fun CommonUtils.text(s: String): String = N1.b(s)

/** The request URL an encoded payload (AppConfig.payload) stands for. */
fun String.toRequestUrl(): String = N1.f(this)

object CryptoUtils {
    /** data, encrypted with key, in the clear. */
    fun decrypt(key: String, data: String): ByteArray = N1.c(key, data).encodeToByteArray()
}
