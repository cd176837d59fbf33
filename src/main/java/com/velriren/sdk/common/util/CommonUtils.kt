/*
 * Holds one shared lenient Json instance and one SecureRandom, both built when CommonUtils is
 * first used. randomString draws each character uniformly from the 62 in CHARS.
 */
package com.velriren.sdk.common.util

import android.net.Uri
import kotlinx.serialization.json.Json
import java.security.SecureRandom

object CommonUtils {
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /** The Json the SDK decodes its data with: keys it does not know are skipped. */
    fun json(): Json = json

    /** e as the cause of an error named tag, for ErrorReporter.report. */
    fun wrap(e: Throwable, tag: String): Throwable = Exception(tag, e)

    /** len letters and digits. */
    fun randomString(len: Int): String = String(CharArray(len) { CHARS[random.nextInt(CHARS.length)] })

    /**
     * The result is null when the text has no host part, as with a relative path like /a.
     */
    fun hostOf(url: String): String? = Uri.parse(url).host
}
