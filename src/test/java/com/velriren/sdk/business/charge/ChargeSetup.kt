/*
 * Resets the backend's charge routes and the billing store, then puts three USD catalog products:
 * gem with game product g_gem, vip, and webgem flagged web.
 */
package com.velriren.sdk.business.charge

import com.android.billingclient.api.StandInBillingStore
import com.velriren.backend.ChargeRoutes

/** Set-up for the charge tests: the products of the server's catalog and the store. */
object ChargeSetup {
    fun putProducts() {
        ChargeRoutes.reset()
        StandInBillingStore.reset()
        ChargeRoutes.putProduct("gem", 1, "1.99", "USD", "Gems", listOf("g_gem"))
        ChargeRoutes.putProduct("vip", 3, "4.99", "USD", "VIP")
        ChargeRoutes.putProduct("webgem", 1, "2.99", "USD", "Web gems", web = true)
    }
}
