/*
 * Routes literal and payload conversion through native calls, and keeps the app running when the
 * native library cannot be linked. nativeOr reports the UnsatisfiedLinkError and hands back the
 * input unchanged. Other exceptions from the native call reach the caller.
 */
package com.velriren.sdk.common.util

import com.velriren.sdk.N1
import com.velriren.sdk.common.ErrorReporter

// The SDK's hidden literals are turned into text by its native library (N1). While that library is
// missing, the failure is reported and the literal goes on as it is written (nothing is decoded).

/** The text an encoded literal of the code stands for. */
fun CommonUtils.text(s: String): String = nativeOr(s) { N1.b(s) }

/** The request URL an encoded payload (AppConfig.payload) stands for. */
fun String.toRequestUrl(): String = nativeOr(this) { N1.f(this) }

private inline fun nativeOr(literal: String, native: () -> String): String =
    try { native() } catch (e: UnsatisfiedLinkError) { ErrorReporter.report(e); literal }

/**
 * decrypt does not go through nativeOr, so a link error reaches the caller. The returned text is
 * turned into UTF-8 bytes.
 */
object CryptoUtils {
    /** data, encrypted with key, in the clear. */
    fun decrypt(key: String, data: String): ByteArray = N1.c(key, data).encodeToByteArray()
}
