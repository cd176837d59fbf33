/*
 * Collects the store's key names in one place. Keys for one user or product are built by joining a
 * fixed prefix with the ids: filterKey("u1", "gem") gives "charge_filter_u1_gem", and
 * productLocaleKey("gem") gives "product_locale_gem". Renaming any constant or prefix makes values
 * stored under the old name unreachable.
 */
package com.velriren.sdk.business

import kotlinx.serialization.Serializable

/**
 * Key names in the SDK's key-value store ([StorageProvider.getStorage]).
 */
object StorageKeys {
    /** Stored registered products: a JSON map of product id to [RegKeys]. */
    const val productInfosKey = "product_infos"
    /**
     * Kept under its own key, apart from the product list itself.
     */
    const val productInfosVersionKey = "product_infos_version"

    /** "token,uid" of the last account logged in through the SDK server. */
    const val sTokenKey = "s_token"
    /** Uid of the device's own account (device login mode). */
    const val deviceUidKey = "device_uid"
    /** Set after a logout, so the next start does not log in by itself. */
    const val loggedOutKey = "logged_out"

    /** Last charge version committed for this user and product. */
    fun filterKey(uid: String, productId: String): String = "charge_filter_${uid}_$productId"

    /** Local price of a product, "num^currency". */
    fun productLocaleKey(productId: String): String = "product_locale_$productId"

    fun downKey(event: String): String = "down_$event"
    fun downVersionKey(event: String): String = "down_version_$event"

    /** First time the client saw this user (ms), when the server gave none. */
    fun regTimeKey(uid: String): String = "reg_time_$uid"
    /** Set once the user has been seen on this device. */
    fun existedKey(uid: String): String = "existed_$uid"

    /** A registered product: its quantity and the game's product ids mapped to it. */
    @Serializable
    class RegKeys(val quantity: Int, val gameProductIds: List<String>? = null)
}
