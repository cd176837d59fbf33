/*
 * Provides clock, digest and Base64 helpers. hash formats each digest byte as two hex digits, so
 * the result is always 32 characters. decode returns null only for input that Base64 rejects.
 */
package com.velriren.sdk.common.util

import android.util.Base64
import java.security.MessageDigest

object TimeUtil {
    /** The clock in milliseconds. */
    fun now(): Long = System.currentTimeMillis()

    /** The MD5 of s as 32 lower-case hex digits (order ids, account ids, signed state). */
    fun hash(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * A server result sent in Base64 (the check-white-device answer), as text; null when it is not
     * Base64.
     */
    fun decode(s: String): String? = try {
        Base64.decode(s, Base64.DEFAULT).decodeToString()
    } catch (_: IllegalArgumentException) {
        null
    }
}
