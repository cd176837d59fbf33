/*
 * Wraps a text so that requests carry its Base64 form. Both encoded and toString compute that form
 * again on every call.
 */
package com.velriren.sdk.business

import java.util.Base64

/**
 * A request value sent in protected form: [ChargeApi] sends [encoded], the Base64 (standard
 * alphabet, with padding) of the text's UTF-8 bytes, in its place.
 */
class HashedText(val text: String) {
    val encoded: String get() = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    override fun toString(): String = encoded
}
