/*
 * Represents a server-reported unfinished order as a transaction with no endpoint, no request
 * params and an empty onComplete. orderId mirrors orderSn, and baseUrl follows the current region
 * on each read.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.business.SdkCore

open class UnfinishedPlatformTransaction(_orderSn: String, _productId: String) : PlatformTransaction(false) {
    override val orderSn: String = _orderSn
    override val productId: String = _productId
    override val baseUrl: String
        get() {
            return SdkCore.currentRegion()
        }
    override val orderId: String
        get() {
            return orderSn
        }
    override val endpoint: String?
        get() {
            return null
        }

    override fun buildParams(products: ProductRegistry): Map<String, Any?> {
        return emptyMap()
    }

    override fun onComplete() {

    }

    /**
     * Starting as pending (1) makes hasNewerCachedVersion return false and keeps commit from
     * writing any version.
     */
    init {
        state.value = 1
    }

    /**
     * Builds the result from the test-mode flag and the current state code.
     */
    open fun createResult(uid: String): ChargeResult {
        val testMode = SdkCore.config.chargeTestMode
        val transactionStatus = state.value
        return ChargeResult(uid, testMode, 2, null, orderSn, transactionStatus, null, true, "", null)
    }
}
