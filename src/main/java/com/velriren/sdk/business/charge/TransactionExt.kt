/*
 * Holds up to four optional fields, order sn, amount, currency and region, split from a
 * separator-delimited string; parse leaves missing positions null.
 */
package com.velriren.sdk.business.charge

internal data class TransactionExt(
    val orderSn: String? = null,
    val num: String? = null,
    val currency: String? = null,
    val region: String? = null
) {

    /**
     * Needs at least four elements; a shorter array throws IndexOutOfBoundsException.
     */
    constructor(arr: Array<String>) : this(arr[0], arr[1], arr[2], arr[3])


    companion object {
        fun parseArray(ext: String?): TransactionExt {
            return parse(ext)
        }
        fun parse(str: String?, sep: Char = '^'): TransactionExt {
            val ar = str?.split(sep) ?: emptyList()
            return TransactionExt(ar.getOrNull(0), ar.getOrNull(1), ar.getOrNull(2),
                ar.getOrNull(3))
        }
    }
}
