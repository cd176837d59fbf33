// Part of the stand-in for the SDK's server (see Backend.kt): the product catalog, orders, their
// check against the store's purchases, the notify mark, the orders still open and the web charge page.
package com.velriren.backend

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.StandInBillingStore
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object ChargeRoutes {
    /** A catalog product. type: 1 consumable, 2 permanent, 3 subscription; web: paid on the web charge page. */
    class Product(
        val id: String, val type: Int, val num: String, val currency: String, val name: String,
        val gameIds: List<String>, val web: Boolean,
    )

    /** An order of /sdk/api/request; paid by the store (checked at verify) or on the web page, then notified. */
    class Order(val orderSn: String, val product: Product, val ext: String, val did: String, val uid: String?) {
        @Volatile var paidBy: String? = null
        @Volatile var purchaseToken: String? = null
        @Volatile var notified = false
    }

    private val catalog = LinkedHashMap<String, Product>()

    @JvmField
    val orders: MutableMap<String, Order> = ConcurrentHashMap()
    private val sequence = AtomicLong()

    /** Whether the game has a notify URL of its own (the server tells the game server itself). */
    @Volatile
    @JvmField
    var hasNotifyUrl: Boolean = false

    /** Adds or replaces a catalog product; the store stand-in sells it at num (a decimal) in currency. */
    @JvmStatic
    @JvmOverloads
    fun putProduct(
        id: String, type: Int, num: String, currency: String, name: String,
        gameIds: List<String> = emptyList(), web: Boolean = false,
    ) {
        synchronized(catalog) { catalog[id] = Product(id, type, num, currency, name, gameIds, web) }
        val storeType = if (type == 3) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        StandInBillingStore.putProduct(id, storeType, num, currency, name)
    }

    /** Test use only: the order was paid on the web charge page. */
    @JvmStatic
    fun payWebOrder(orderSn: String): Boolean {
        val order = orders[orderSn] ?: return false
        if (order.paidBy == null) order.paidBy = "web"
        return order.paidBy == "web"
    }

    @JvmStatic
    fun reset() {
        synchronized(catalog) { catalog.clear() }
        orders.clear()
        hasNotifyUrl = false
    }

    fun register(routes: Routes) {
        routes.on("/sdk/api/product", ::product)
        routes.on("/sdk/api/request", ::request)
        routes.on("/sdk/api/response/100", ::verify)
        routes.on("/sdk/api/modNotify", ::modNotify)
        routes.on("/sdk/api/unfinish", ::unfinish)
        routes.on("/sdk/web/charge", ::webPage)
    }

    private fun product(id: String): Product? = synchronized(catalog) { catalog[id] }

    /** The catalog; its version is the hash of its content, so ret 2 answers a client that has it. */
    private fun product(call: Call): Reply {
        val content = synchronized(catalog) {
            JsonArray(catalog.values.map {
                Wire.obj(
                    "id" to it.id, "type" to it.type, "money" to "${it.num} ${it.currency}", "name" to it.name,
                    "desc" to it.name, "num" to it.num, "currency" to it.currency, "game_ids" to it.gameIds,
                )
            })
        }
        val version = Integer.toHexString(content.toString().hashCode())
        if (call["version"] == version) return Wire.envelope(2, "unchanged")
        val body = JsonObject(
            mapOf("ret" to JsonPrimitive(1), "msg" to JsonPrimitive("ok"), "version" to JsonPrimitive(version), "content" to content)
        )
        return Reply(200, body.toString(), "application/json; charset=utf-8")
    }

    /**
     * A new order for product_id (or the catalog product of game_product_id). Its number starts with
     * the region of the user whose session token came with it, else the server config's region.
     * data = "order_sn,product type,time"; extra.ty = the web charge page for a web product.
     */
    private fun request(call: Call): Reply {
        val product = call["product_id"]?.takeIf { it.isNotEmpty() }?.let { product(it) }
            ?: call["game_product_id"]?.takeIf { it.isNotEmpty() }?.let { g ->
                synchronized(catalog) { catalog.values.firstOrNull { g in it.gameIds } }
            }
            ?: return Wire.fail("unknown product")
        val account = call.params.values.firstNotNullOfOrNull { BackendState.accountBySession(it) }
        val region = listOf(account?.region, BackendState.config["region"]).firstOrNull { (it?.length ?: 0) >= 2 } ?: "us"
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(Date())
        val orderSn = region.take(2).lowercase(Locale.ROOT) + stamp + "%06d".format(sequence.incrementAndGet())
        orders[orderSn] = Order(orderSn, product, call["ext"].orEmpty(), call["did"].orEmpty(), account?.uid)
        val content = linkedMapOf<String, Any?>("data" to "$orderSn,${product.type},${call["time"]}", "product_id" to product.id)
        if (product.web) content["extra"] = Wire.obj("ty" to "${Backend.url}/sdk/web/charge?order_sn=$orderSn")
        return Wire.ok(Wire.json(content))
    }

    /**
     * Checks a store purchase against its order (order_sn, else the order its profile id names):
     * status 2 paid, 1 paid and notified (at once when hasNotifyUrl), 0 not a purchase of that order.
     * data = "product type,status,time,duration,review flag,version" (the version: the store's purchase time).
     */
    private fun verify(call: Call): Reply {
        val token = call["purchase_token"].orEmpty()
        val productId = call["product_id"].orEmpty()
        if (token.isEmpty()) return Wire.fail("purchase_token empty")
        val purchase = StandInBillingStore.heldPurchases().firstOrNull { it.purchaseToken == token }
        val orderSn = call["order_sn"]?.takeIf { it.isNotEmpty() }
            ?: purchase?.accountIdentifiers?.obfuscatedProfileId?.substringBefore('^')
        val order = orderSn?.let { orders[it] } ?: orders.values.firstOrNull { it.purchaseToken == token }
        val paid = order != null && order.product.id == productId && (order.purchaseToken == token ||
            order.paidBy == null && purchase != null && productId in purchase.products)
        if (paid && order!!.paidBy == null) {
            order.paidBy = "store"
            order.purchaseToken = token
        }
        // With a notify URL of the game's own, the server tells the game server at once.
        if (paid && hasNotifyUrl) order!!.notified = true
        val status = if (!paid) 0 else if (order!!.notified) 1 else 2
        val type = order?.product?.type ?: product(productId)?.type ?: 1
        return Wire.ok(
            Wire.obj(
                "data" to "$type,$status,${call["time"]},,1,${purchase?.purchaseTime ?: ""}", "has_notify_url" to hasNotifyUrl,
                "ext" to order?.ext.orEmpty(), "order_sn" to order?.orderSn.orEmpty(), "product_id" to productId,
            )
        )
    }

    /** The game was told of the paid order: it is no longer open. */
    private fun modNotify(call: Call): Reply {
        val order = orders[call["order_sn"].orEmpty()] ?: return Wire.fail("unknown order")
        if (order.paidBy == null) return Wire.fail("order not paid")
        order.notified = true
        return Wire.ok()
    }

    /** Orders of this device paid on the web page and not notified: data = "time,orderSn1,product1,...". */
    private fun unfinish(call: Call): Reply {
        val only = call["order_sn"].orEmpty()
        val open = orders.values.filter {
            it.paidBy == "web" && !it.notified && it.did == call["did"] && (only.isEmpty() || it.orderSn == only)
        }
        val data = (listOf(call["time"].orEmpty()) + open.flatMap { listOf(it.orderSn, it.product.id) }).joinToString(",")
        return Wire.ok(Wire.obj("data" to data))
    }

    /** The web charge page of an order: its way back into the game is a link to host ty with ret 1 paid, 2 cancel, 0 unknown. */
    private fun webPage(call: Call): Reply {
        val order = orders[call["order_sn"].orEmpty()]
        // No payment is taken on this page, unlike a real charge page: ret is 1 only after
        // payWebOrder has marked the order, so any other known order leads back with cancel.
        val ret = when {
            order == null -> 0
            order.paidBy == "web" -> 1
            else -> 2
        }
        val title = order?.let { "${it.product.name} ${it.product.num} ${it.product.currency}" } ?: "unknown order"
        val html = "<html><body><p>$title</p><a href=\"ty://ty?ret=$ret\">back</a></body></html>"
        return Reply(200, html, "text/html; charset=utf-8")
    }
}
