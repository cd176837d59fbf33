package com.velriren.sdk.business.charge

/**
 * Money and num are kept as strings; platformData is carried untyped.
 */
data class PlatformProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
    val platformData: Any?
)
