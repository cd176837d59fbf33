package com.velriren.sdk.business.charge

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.StandInBillingStore
import com.velriren.backend.Backend
import com.velriren.backend.ChargeRoutes
import com.velriren.sdk.business.SdkCore
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Set-up for the charge tests. The SDK can't request an order here (its session-token param has a
 * name only the native library gives), so a test places the order on the server itself and makes
 * the paid purchase of it with a billing client of its own, as an earlier run of the game would have.
 */
object ChargeSetup {
    fun putProducts() {
        ChargeRoutes.reset()
        StandInBillingStore.reset()
        ChargeRoutes.putProduct("gem", 1, "1.99", "USD", "Gems", listOf("g_gem"))
        ChargeRoutes.putProduct("vip", 3, "4.99", "USD", "VIP")
        ChargeRoutes.putProduct("webgem", 1, "2.99", "USD", "Web gems", web = true)
    }

    /** An order of this device placed on the server: the answer's content (data "orderSn,type,time", extra). */
    fun placeOrder(productId: String): JSONObject {
        val query = "product_id=$productId&did=${SdkCore.deviceInfo.deviceId}&time=0"
        return JSONObject(URL("${Backend.url}/sdk/api/request?$query").readText()).getJSONObject("content")
    }

    /** A paid purchase of a new order of an in-app product, never acknowledged; returns the order number. */
    fun paidEarlier(activity: Activity, productId: String): String {
        val orderSn = placeOrder(productId).getString("data").substringBefore(',')
        StandInBillingStore.payNextPurchase()
        val client = BillingClient.newBuilder(activity).setListener { _, _ -> }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}
            override fun onBillingSetupFinished(result: BillingResult) {}
        })
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, found ->
            val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(found.productDetailsList.single()).build()
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params))
                .setObfuscatedProfileId("$orderSn^^^").build())
        }
        shadowOf(Looper.getMainLooper()).idle()
        check(StandInBillingStore.heldPurchases().size == 1)
        return orderSn
    }
}
