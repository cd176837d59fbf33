package com.velriren.sdk.business.charge

import com.velriren.sdk.Velriren_ChargeOptions

/**
 * Optional hooks for the charge flow; every default does nothing.
 */
interface ChargeHooks {
    val label: String? get() = null

    /**
     * Defaults to false; an implementation overrides this to report itself available.
     */
    fun isAvailable(): Boolean = false

    fun onStatus(clientStatus: Int) {}

    fun manageSubscriptions(sku: String?) {}

    fun buildExtras(product: PlatformProduct?, options: Velriren_ChargeOptions): Map<String, String>? = null
}
