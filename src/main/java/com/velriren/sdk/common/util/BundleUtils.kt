/*
 * Turns Bundle values and revenue numbers into text. Bundle.get reads any value type, and
 * Locale.US keeps a dot as the decimal sign whatever the device language.
 */
package com.velriren.sdk.common.util

import android.os.Bundle
import java.util.Locale

object BundleUtils {
    /** The value under key as text (meta-data may hold numbers or booleans); "" when missing. */
    @Suppress("DEPRECATION")
    fun getString(bundle: Bundle?, key: String): String = bundle?.get(key)?.toString().orEmpty()

    /** v with digits decimals, e.g. (0.001234, 4) gives "0.0012". */
    fun formatRevenue(v: Double, digits: Int): String = String.format(Locale.US, "%.${digits}f", v)
}
