/*
 * Runs a charge: it may look up the platform product, then asks the server for an order, and
 * finally either launches the platform purchase or posts a failure code on the Charge event.
 * charge resolves the product through queryProduct. requestOrder registers an EventBus observer
 * before it sends the HTTP request, and the request callback posts either a parsed Data or null to
 * that observer's reply id. Callers see results only through EventType.Charge posts or through
 * manager.provider.launchPurchase. The handler reads and updates shared state in manager.provider
 * and manager.products.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.Velriren_ChargeOptions
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.HashedText
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.JsonUtils
import com.velriren.sdk.common.util.text
import kotlinx.serialization.json.JsonObject

internal class ChargeHandler(
    private val manager: ChargeManager,
) {

    /**
     * Order reply from the server. productType comes from field 1 of the parsed data string and
     * order_sn from field 0, while extra and productId come from the response content.
     */
    data class Data(
        val productType: Int,
        val order_sn: String?,
        val extra: JsonObject?,
        val productId: String?,
    )

    // result: 0 = query failed, 1 = found, 2 = product missing
    fun queryProduct(productId: String, callback: (Int, PlatformProduct?) -> Unit) {
        /**
         * The observer is registered first, and its reply id is handed to queryProductDetails, so
         * the provider's product map comes back to this callback.
         */
        val replyId = EventBus.getEventQueue().addCountedObserver<Map<String, PlatformProduct>?>(1) { _, products, _ ->
            val product: PlatformProduct?
            val result: Int
            // A null map means the query itself failed (0), while a map without the id means the
            // product is missing (2). Callers react to these two cases differently.
            if (products == null) {
                logger.debug { "getProductLocale,no products=${productId}" }
                product = null
                result = 0
            } else {
                product = products[productId]
                if (product == null) {
                    logger.debug { "getProductLocale,no product=${productId}" }
                    result = 2
                } else {
                    result = 1
                }
            }
            callback(result, product)
        }
        manager.provider.queryProductDetails(listOf(productId), 2, replyId)
    }

    fun charge(options: Velriren_ChargeOptions) {
        logger.log { "HandlerCharge start" }
        // An empty productId skips the lookup and calls requestOrder with no product, which then
        // depends on gameProductId.
        if (options.productId.isNotEmpty()) {
            queryProduct(options.productId) { result, product ->
                if (result == 0) {//查询失败
                    EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
                    return@queryProduct
                }
                // Result 2 (missing product) still proceeds here with a null product, so
                // requestOrder decides the outcome from gameProductId.
                requestOrder(product, options)
            }
        } else {
            requestOrder(null, options)
        }
    }

    fun requestOrder(product: PlatformProduct?, options: Velriren_ChargeOptions) {
        val gameId = options.gameProductId
        // An order needs at least a platform product or a game product id.
        if (product == null && gameId.isNullOrEmpty()) {
            logger.debug { "requestOrder,product null && gameProductId empty" }
            EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeProductError.ordinal)
            return
        }
        val chargeUrl = SdkCore.currentRegion()
        val extraParams = manager.provider.buildExtras(product, options)
        // When there is a known product, no ext and no provider extras, the purchase starts
        // directly and no server order is requested.
        if (product != null && !options.hasExt() && extraParams == null) {
            manager.provider.launchPurchase(product, null, null)
            return
        }
        // Registered before the request is sent, so the HTTP callback has a reply id to post to.
        val replyId = EventBus.getEventQueue().addObserver<Data?> { _, orderData, _ ->
            if (orderData == null) {
                logger.debug { "requestOrder,fail" }
                EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeOrderFail.ordinal)
                return@addObserver
            }
            val pid = orderData.productId
            val ext = orderData.extra
            // An empty returned product id, or one equal to the queried product, means the order
            // is for the product passed in. Otherwise the server picked a different product.
            if (pid.isNullOrEmpty() || pid == product?.productId) {
                if (product == null) {
                    EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeProductError.ordinal)
                    return@addObserver
                }
                //支付商品为首传商品
                manager.products.setQuantity(product.productId, orderData.productType)
                manager.provider.launchPurchase(product, orderData.order_sn, orderData.extra)
            } else {
                // Without a "ty" key in extra, the server-chosen product is looked up on the
                // platform. For example, result 2 posts ChargeProductError and result 0 posts
                // ChargeProductFail.
                if (ext == null || !ext.containsKey("ty")) {
                    queryProduct(pid) { result, chargeProduct ->
                        if (chargeProduct == null) {
                            val code = if (result == 2) {
                                ResultCode.ChargeProductError
                            } else {
                                ResultCode.ChargeProductFail
                            }
                            EventBus.post(EventType.Charge.ordinal, 0, code.ordinal)
                        } else {
                            manager.products.setQuantity(chargeProduct.productId, orderData.productType)
                            manager.provider.launchPurchase(
                                chargeProduct, orderData.order_sn, orderData.extra
                            )
                        }
                    }
                } else {
                    // When "ty" is present, no lookup is done, and a PlatformProduct is built from
                    // pid with fixed price and currency fields.
                    manager.products.setQuantity(pid, orderData.productType)
                    val chargeProduct = PlatformProduct(
                        pid, "", "", "1", "USD", null
                    )
                    manager.provider.launchPurchase(
                        chargeProduct, orderData.order_sn, orderData.extra
                    )
                }
            }
        }

        // A null roleLevel becomes 0 in the package string. For example, appId 7, no level and
        // productId "p1" give ",7,0,p1,1".
        val roleLevel = options.roleLevel
        val params: MutableMap<String, Any?> = mutableMapOf(
            "money" to product?.number,
            "currency" to product?.currencyCode,
            "product_name" to product?.title,
            "product_id" to product?.productId,
            CommonUtils.text("YSschNwC/cQ=") to SdkCore.session.token.value,
            "ext" to options.ext,
            "role_id" to options.roleId,
            "role_name" to options.roleName,
            "server_id" to options.serverId,
            "game_product_id" to options.gameProductId,
            "package" to HashedText(
                "," + SdkCore.config.appId
                        + "," + (roleLevel ?: 0L)
                        + "," + options.productId + ",1"
            ),
            "v" to "2",
        )
        // Provider extras are merged last, so they overwrite any keys above with the same name.
        if (!extraParams.isNullOrEmpty()) {
            params.putAll(extraParams)
        }
        val request = HttpRequest("POST", SdkCore.buildUrl(chargeUrl, "/sdk/api/request"))
        ChargeApi.request(
            request, params, 5
        ) { error, response, requestParams ->
            if (error != null) {
                // A network error takes the same null path as a parse failure, so the observer
                // posts ChargeOrderFail.
                EventBus.post(replyId, null)
                return@request
            }
            try {
                val body = checkNotNull(response).json.value
                val root = checkNotNull(body)
                val content = JsonUtils.getObject(root, "content")
                    ?: throw Exception("content empty")
                val s = JsonUtils.getString(content, "data")
                    ?: throw Exception("content[data] empty")
                val vs = ChargeApi.parseData(s)
                // The data string must hold at least three fields: order number, product type and
                // a time value.
                if (vs.size < 3) {
                    throw Exception("content[data] invalid=$s")
                }
                val data = Data(
                    vs[1].toIntOrNull()
                        ?: throw Exception("content[data]productType invalid=$s"),
                    vs[0], JsonUtils.getObject(content, "extra"),
                    JsonUtils.getString(content, "product_id")
                )
                // Field 2 must match the "time" entry in the params that were actually sent, or
                // the reply is rejected.
                if (vs[2] != requestParams["time"]) {
                    throw Exception("content[data]time invalid=$s")
                }
                EventBus.post(replyId, data)
            } catch (e: Throwable) {
                // Each parse or check failure is first reported and then posted as null, which the
                // observer turns into ChargeOrderFail.
                ErrorReporter.report(CommonUtils.wrap(e, "HandlerCharge_requestOrder_error"))
                EventBus.post(replyId, null)
            }
        }
    }

    companion object {
        private val logger = Logger2(ChargeHandler::class)
    }
}
