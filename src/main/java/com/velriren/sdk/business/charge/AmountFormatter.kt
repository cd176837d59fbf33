/*
 * Divides amount by divisor (default one million) and prints two decimals rounded half up, e.g.
 * 2500000 → "2.50".
 */
package com.velriren.sdk.business.charge

import java.math.BigDecimal
import java.math.RoundingMode

internal object AmountFormatter {
    fun formatAmount(amount: Long, divisor: Int = 1000000): String {
        return BigDecimal(amount.toDouble().div(divisor)).setScale(2, RoundingMode.HALF_UP).toString()
    }
}
