/*
 * Holds one parsed server reply. toString shows only status, order number, product type, review
 * flag and version.
 */
package com.velriren.sdk.business.charge

class ChargeResult(
    val uid: String,
    val notifyUrlFlag: Boolean,
    val status: Int,
    val ext: String?,
    val orderSn: String,
    val productType: Int,
    val duration: Long?,
    val reviewFlag: Boolean,
    val version: String,
    val productId: String?
) {
    override fun toString(): String {
        return "$status,$orderSn,$productType,$reviewFlag,$version"
    }
}
