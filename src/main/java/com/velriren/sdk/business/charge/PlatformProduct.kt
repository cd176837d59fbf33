package com.velriren.sdk.business.charge

/**
 * Price and number are kept as strings; platformData is carried untyped.
 */
data class PlatformProduct(
    val productId: String,
    val title: String,
    val price: String,
    val number: String,
    val currencyCode: String,
    val platformData: Any?
)
