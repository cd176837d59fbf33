/*
 * Connects to the Play Billing client and turns its callbacks into EventBus posts for the charge
 * manager. initBillingClient must run before anything else: it registers the follow-up recovery
 * receiver, builds the client with a purchases-updated listener and starts the connection, which
 * the nested state listener retries after five seconds on disconnects and transient setup
 * failures. Product lookups and purchase recovery send one async query per product type and merge
 * the replies through a counted observer, which posts the combined result after the last reply.
 * launchPurchase stores the awaited event in pendingType so the purchases-updated listener can
 * answer it, and the first completed recovery triggers a second scan of purchases outside the
 * acknowledged set.
 */
package com.velriren.sdk.business.charge

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.velriren.sdk.Velriren_ChargeOptions
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.SqlStorage
import com.velriren.sdk.common.util.TimeUtil
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Implements ChargeHooks over one billing client shared by every query and purchase flow, and
 * reads product quantities through the owning manager.
 */
class GoogleChargeProvider(val manager: ChargeManager) : ChargeHooks {
    /**
     * Stays null until initBillingClient builds it; most later calls use !! on it and so need
     * initBillingClient to have run first.
     */
    private var billingClient: BillingClient? = null
    /**
     * Holds the event id waiting for the current purchase flow's outcome, or null when no
     * launchPurchase call is waiting, such as for purchase updates that arrive on their own.
     */
    private val pendingType = atomic<Int?>(null)
    /**
     * Flips once from false to true, so the first-recovery event is posted at most once for each
     * provider instance.
     */
    private val recoveryDone = atomic(false)

    fun createNotifyStore(): NotifyRecordStore {
        val createSql = mutableListOf<String>()
        // order_sn is the primary key, so the table holds at most one status row per order.
        createSql += "create table if not exists notify_record(order_sn text primary key,status integer)"
        return SqliteNotifyRecordStore(SqlStorage("charge", createSql))
    }

    fun initBillingClient() {
        // Registers the first-recovery handler before the client exists, so a recovery triggered
        // later always finds a receiver for its event.
        EventBus.getEventQueue().register(
            "ChargeGoogleFirstRecoverySuccess",
            EventReceiver(EventType.ChargeGoogleFirstRecoverySuccess.ordinal, ::onChargeGoogleFirstRecoverySuccess)
                .listen(EventType.ChargeProductTypes.ordinal)
        )

        // The builder takes the current activity with !!, so this throws when no activity is in
        // the foreground.
        billingClient = BillingClient
            .newBuilder(ActivityHolder.currentActivity()!!)
            .setListener { billingResult, list ->
                val callEvent = pendingType.getAndSet(null)
                Logger3.debug { "onPurchasesUpdated - $billingResult, list - $list" }
                val code = when (billingResult.responseCode) {
                    BillingResponseCode.OK -> {
                        val transactionList = mutableListOf<PlatformTransaction>()
                        // An OK result with a null or empty list still posts an empty transaction
                        // list, so the waiting caller hears back either way.
                        if (list != null && list.isNotEmpty()) {
                            list.forEach {
                                // Pending purchases are not paid yet and are left out; they show
                                // up again in a later recovery or update once their state changes.
                                if (it.purchaseState == Purchase.PurchaseState.PENDING) {
                                    return@forEach
                                }
                                transactionList += GooglePlayTransaction(
                                    mBillingClient = billingClient!!,
                                    purchase = it,
                                )
                            }
                        }
                        // callEvent may be null here, and then the payload carries no caller to
                        // answer.
                        EventBus.post(
                            EventType.ChargeTransactions.ordinal,
                            ChargeManager.TransactionsPayload(callEvent, transactionList),
                            true
                        )
                        // Returning here keeps successful results out of the error mapping and
                        // reporting below.
                        return@setListener
                    }

                    // Several codes share one result: SERVICE_TIMEOUT and SERVICE_UNAVAILABLE both
                    // become ChargeTransactionTimeout, and FEATURE_NOT_SUPPORTED and
                    // BILLING_UNAVAILABLE both become ChargeNotSupport.
                    BillingResponseCode.USER_CANCELED -> ResultCode.ChargeTransactionCancel
                    BillingResponseCode.SERVICE_TIMEOUT -> ResultCode.ChargeTransactionTimeout
                    BillingResponseCode.SERVICE_UNAVAILABLE -> ResultCode.ChargeTransactionTimeout
                    BillingResponseCode.FEATURE_NOT_SUPPORTED -> ResultCode.ChargeNotSupport
                    BillingResponseCode.ITEM_UNAVAILABLE -> ResultCode.ChargeProductFail
                    BillingResponseCode.ITEM_ALREADY_OWNED -> ResultCode.ChargeTransactionOwned
                    BillingResponseCode.DEVELOPER_ERROR -> ResultCode.ChargeParamsError
                    BillingResponseCode.BILLING_UNAVAILABLE -> ResultCode.ChargeNotSupport
                    else -> ResultCode.ChargeTransactionFail
                }
                // A user cancel is the only failure that is not sent to the error reporter.
                val out = code == ResultCode.ChargeTransactionCancel
                if (!out) {
                    ErrorReporter.report(ErrorEvent("charge_error", "code=${billingResult.responseCode}"))
                }
                if (callEvent != null) {
                    // The caller gets 0 plus the result code's ordinal; with no pending launch the
                    // failure is only reported and nobody is answered.
                    EventBus.post(callEvent, 0, code.ordinal)
                }
            }.enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()

        billingClient?.startConnection(BillingStateListener())
    }

    private inner class BillingStateListener() : BillingClientStateListener {
        /**
         * Marks charging unavailable and reconnects after five seconds with this same listener, so
         * each disconnect starts another retry.
         */
        override fun onBillingServiceDisconnected() {
            SdkCore.setChargeStatus { 0 }
            TaskExecutor.schedule(5.0.toDuration(DurationUnit.SECONDS)) {
                restartConnection(this@BillingStateListener)
            }
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // OK marks charging available, the three transient service codes retry after five
            // seconds, and any other code is reported once with no retry.
            when (billingResult.responseCode) {
                BillingResponseCode.OK -> {
                    SdkCore.setChargeStatus { 1 }
                }

                BillingResponseCode.SERVICE_DISCONNECTED,
                BillingResponseCode.SERVICE_TIMEOUT,
                BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    TaskExecutor.schedule(5.0.toDuration(DurationUnit.SECONDS)) {
                        restartConnectionLater(this@BillingStateListener)
                    }
                }

                else -> {
                    ErrorReporter.report(ErrorEvent("charge startConnection-${billingResult.responseCode}"))
                }
            }
        }
    }

    private fun restartConnection(listener: BillingClientStateListener) {
        billingClient!!.startConnection(listener)
    }

    private fun restartConnectionLater(listener: BillingClientStateListener) {
        billingClient!!.startConnection(listener)
    }

    fun getApiCode() = "100"
    fun getResponsePath() = "/sdk/api/response/100"
    /**
     * Read from the session on every access rather than cached here.
     */
    override val label: String get() = SdkCore.session.chargeLabel.value

    override fun isAvailable(): Boolean {
        return false
    }

    /**
     * Example: ids [a, s] split into in-app [a] and subscription [s], so types becomes {0, 1} and
     * the observer waits for two replies.
     */
    fun queryProductDetails(productIds: List<String>, one: Int, replyId: Int) {
        Logger3.debug { "getProductLocales, list - $productIds" }
        val (inAppIds, subsIds) = manager.splitProductIds(productIds)

        // 0: in-app products (first list), 1: subscriptions (second list)
        val types: MutableSet<Int> = mutableSetOf<Int>()
        if (inAppIds.isNotEmpty()) {
            types += 0
        }
        if (subsIds.isNotEmpty()) {
            types += 1
        }

        val totalMap: MutableMap<String, PlatformProduct> = mutableMapOf<String, PlatformProduct>()
        // totalMap gathers every reply's entries; a product id returned twice keeps the entry from
        // the later reply.
        val result = EventBus.getEventQueue().addCountedObserver(types.size) { given: Int, data: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            if (data != null) {
                totalMap.putAll(data)
            }
            // -1 marks the final callback once every query has answered
            if (-1 == given) {
                Logger3.info { "getProductLocales, totalMap - $totalMap" }
                EventBus.post(replyId, totalMap)
            }
        }
        // Each type gets its own async query, run through BusinessUtil.runSafely together with the
        // observer id.
        for (type in types) {
            BusinessUtil.runSafely(result) {
                val params = QueryProductDetailsParams.newBuilder()
                if (type == 0) {
                    params.setProductList(
                        inAppIds.map {
                            QueryProductDetailsParams.Product.newBuilder().apply {
                                setProductId(it)
                                setProductType(ProductType.INAPP)
                            }.build()
                        }
                    )
                } else {
                    params.setProductList(
                        subsIds.map {
                            QueryProductDetailsParams.Product.newBuilder().apply {
                                setProductId(it)
                                setProductType(ProductType.SUBS)
                            }.build()
                        }
                    )
                }

                // Every callback posts exactly one reply to the observer, null on failure or an
                // empty list, so the expected reply count is still reached.
                billingClient!!.queryProductDetailsAsync(params.build()) { res, list ->
                    val code = res.responseCode
                    val localList = list.productDetailsList
                    val map: MutableMap<String, PlatformProduct> = mutableMapOf()
                    // An OK response with no products posts null without reporting anything; only
                    // a non-OK code is reported.
                    if (code != BillingResponseCode.OK || localList.isEmpty()) {
                        if (code != BillingResponseCode.OK) {
                            ErrorReporter.report(Exception("charge ResponseCode not OK code=${code},msg=${res.debugMessage}"))
                        }
                        EventBus.post(result, null, true)
                        return@queryProductDetailsAsync
                    }

                    for (it in localList) {
                        when (it.productType) {
                            ProductType.SUBS -> {
                                // Uses the last offer and that offer's last pricing phase: for
                                // phases of a free trial followed by a recurring price, the
                                // recurring price is what gets stored.
                                it.subscriptionOfferDetails?.lastOrNull()?.run {
                                    pricingPhases.pricingPhaseList.lastOrNull()?.run {
                                        map[it.productId] = PlatformProduct(
                                            productId = it.productId,
                                            title = it.name,
                                            price = formattedPrice,
                                            number = AmountFormatter.formatAmount(priceAmountMicros),
                                            currencyCode = priceCurrencyCode,
                                            platformData = it,
                                        )
                                    }
                                    // The session currency is filled from the first product that
                                    // supplies one and is never overwritten once set.
                                    if (SdkCore.currencyCode().value.isEmpty()) {
                                        SdkCore.currencyCode().value = pricingPhases.pricingPhaseList.lastOrNull()?.priceCurrencyCode.orEmpty()
                                    }
                                }
                            }

                            ProductType.INAPP -> {
                                // In-app products are assumed to have one-time offer details; a
                                // null there throws at this !!.
                                it.oneTimePurchaseOfferDetails!!.run {
                                    map[it.productId] = PlatformProduct(
                                        productId = it.productId,
                                        title = it.name,
                                        price = formattedPrice,
                                        number = AmountFormatter.formatAmount(priceAmountMicros),
                                        currencyCode = priceCurrencyCode,
                                        platformData = it,
                                    )
                                    if (SdkCore.currencyCode().value.isEmpty()) {
                                        SdkCore.currencyCode().value = priceCurrencyCode
                                    }
                                }
                            }
                        }
                    }
                    // The map holds only products that produced an entry, so a subscription with
                    // no offers or phases is missing from it.
                    EventBus.post(result, map, true)
                }
            }
        }
    }

    /**
     * Queries both product types and merges them through a counted observer that expects two
     * replies, then answers callEvent with every non-pending purchase.
     */
    fun queryPurchases(callEvent: Int) {
        val productTypes = listOf(ProductType.SUBS, ProductType.INAPP)
        val transactionList = mutableListOf<PlatformTransaction>()
        val result = EventBus.getEventQueue().addCountedObserver(productTypes.size) { given: Int, data: List<PlatformTransaction>?, _: EventHandlerContext ->
            if (data != null) {
                transactionList += data
            }
            if (-1 == given) {
                // Only the first complete recovery reports the acknowledged products
                if (recoveryDone.compareAndSet(false, true)) {
                    val acknowledgedIds = mutableSetOf<String>()
                    for (transaction in transactionList) {
                        // The cast holds because this method only ever adds
                        // GooglePlayTransaction entries to the list.
                        val googleTransaction = transaction as GooglePlayTransaction
                        if (googleTransaction.purchase.isAcknowledged) {
                            acknowledgedIds += googleTransaction.productId
                        }
                    }
                    // The acknowledged ids become the active set that
                    // onChargeGoogleFirstRecoverySuccess skips over.
                    EventBus.post(EventType.ChargeGoogleFirstRecoverySuccess.ordinal, acknowledgedIds)
                }
                // The recovered batch is posted on every recovery, tagged with the caller's event.
                EventBus.post(
                    EventType.ChargeTransactions.ordinal,
                    ChargeManager.TransactionsPayload(callEvent, transactionList)
                )
            }
        }

        productTypes.forEach {
            BusinessUtil.runSafely(result) {
                // With no client the query is never sent, so this type sends no reply.
                billingClient?.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(it).build()
                ) { billingResult, list ->
                    val code = billingResult.responseCode
                    Logger3.info { "chargeRecovery, responseCode=$code, list=${list.size}" }
                    // A failed type posts null so the observer still counts its reply, and the
                    // other type's purchases are still delivered.
                    if (code != BillingResponseCode.OK) {
                        ErrorReporter.report(Exception("queryPurchasesAsync fail,code=$code"))
                        EventBus.post(result, null, true)
                        return@queryPurchasesAsync
                    }
                    val data: MutableList<PlatformTransaction> = mutableListOf()
                    for (purchase in list) {
                        // Pending purchases are only logged here and left out of the recovered
                        // batch.
                        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            Logger3.info { "chargeRecovery, pending purchaseId=${purchase.products[0]}" }
                        } else {
                            Logger3.info { "chargeRecovery, purchaseId=${purchase.products[0]}" }
                            data += GooglePlayTransaction(
                                mBillingClient = billingClient!!,
                                purchase = purchase,
                            )
                        }
                    }
                    EventBus.post(result, data, true)
                }
            }
        }
    }

    /**
     * The same single-entry map is returned whatever product and options are passed in.
     */
    override fun buildExtras(prod: PlatformProduct?, options: Velriren_ChargeOptions): Map<String, String> {
        return mapOf(
            "from" to "native",
        )
    }

    /**
     * Builds the flow from ProductDetails when the product carries them, or else from the older
     * SkuDetails object, then launches it on the current activity.
     */
    fun launchPurchase(product: PlatformProduct, orderSn: String?, extras: JsonObject?) {
        val builder = BillingFlowParams.newBuilder()
        val productDetailsArr = mutableListOf<BillingFlowParams.ProductDetailsParams>()
        val productDetails = product.platformData
        if (productDetails is ProductDetails) {
            when (productDetails.productType) {
                ProductType.SUBS -> {
                    // Subscriptions launch with the first offer's token; with no offer details
                    // nothing is added, and the check below then answers ChargeNotSupport.
                    productDetails.subscriptionOfferDetails?.let {
                        productDetailsArr += BillingFlowParams
                            .ProductDetailsParams
                            .newBuilder()
                            .setOfferToken(it[0].offerToken)
                            .setProductDetails(productDetails)
                            .build()
                    }
                }

                ProductType.INAPP -> {
                    productDetailsArr += BillingFlowParams
                        .ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                }
            }
            // With nothing to buy, the Charge event is answered with ChargeNotSupport and no flow
            // is launched.
            if (productDetailsArr.isEmpty()) {
                EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeNotSupport.ordinal)
                return
            }
            builder.setProductDetailsParamsList(productDetailsArr)
        } else {
            // Any platformData that is not ProductDetails is reported and then cast to SkuDetails,
            // so any other type throws at the cast.
            ErrorReporter.report(Exception("charge use sku"))
            product.platformData?.let {
                builder.setSkuDetails(it as SkuDetails)
            }
        }
        TypeGate.runWithTypeCheck(extras) {
            val region = SdkCore.currentRegion()
            // The user id goes to the account id only as TimeUtil.hash output; for a null orderSn,
            // number 4.99, currency USD and region us the profile id is ^4.99^USD^us.
            val userId = SdkCore.session.userId()
            // Profile id carries order id, price, currency and region joined by '^'
            val params = builder
                .setIsOfferPersonalized(true)
                .setObfuscatedAccountId(TimeUtil.hash(userId))
                .setObfuscatedProfileId("${orderSn.orEmpty()}^${product.number}^${product.currencyCode}^${region}")
                .build()

            try {
                // Set before launching so the purchases-updated listener, which may fire for this
                // flow, finds the event to answer.
                pendingType.value = EventType.Charge.ordinal
                billingClient!!.launchBillingFlow(ActivityHolder.currentActivity()!!, params)
            } catch (local: Throwable) {
                ErrorReporter.report(local)
                // compareAndSet answers the failure only if the listener has not already taken the
                // pending event, so the caller gets exactly one reply.
                if (pendingType.compareAndSet(EventType.Charge.ordinal, null)) {
                    EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal)
                }
            }
        }
    }

    /**
     * Opens the store's subscription page for this app, with a sku filter when one is given; any
     * failure is reported, not thrown.
     */
    override fun manageSubscriptions(sku: String?) {
        val context: Context = ActivityHolder.currentActivity()!!
        var url = "https://play.google.com/store/account/subscriptions?id=${context.packageName}"
        // A non-empty sku is URL-encoded before it is added as the sku parameter.
        if (!sku.isNullOrEmpty()) {
            url += "&sku=${Uri.encode(sku)}"
        }
        try {
            Intent(Intent.ACTION_VIEW).run {
                data = Uri.parse(url)
                // Limits the intent to that one package, so if it is missing startActivity throws
                // and the catch below reports it.
                setPackage("com.android.vending")
                // NEW_TASK lets the store screen start as its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ActivityHolder.currentActivity()!!.startActivity(this)
            }
        } catch (local: Throwable) {
            ErrorReporter.report(local)
        }
    }

    override fun onStatus(code: Int) {}

    /**
     * Runs once after the first recovery and queries both product types again, each on its own
     * with no counted observer, turning purchases of multi-quantity products that were not
     * acknowledged during recovery into LocalTransactions.
     */
    fun onChargeGoogleFirstRecoverySuccess(reqOrigin: Int, activeProductIds: Set<String>, context: EventHandlerContext) {
        val productTypes = listOf(ProductType.INAPP, ProductType.SUBS)
        Logger3.info { "activeProductIds - $activeProductIds" }
        productTypes.forEach {
            billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(it).build()
            ) { billingResult, list ->
                val code = billingResult.responseCode
                if (code != BillingResponseCode.OK) {
                    // A failed type is only reported; the other type's query still runs and posts
                    // on its own.
                    ErrorReporter.report(Exception("queryPurchaseHistoryAsync fail,code=$code"))
                    return@queryPurchasesAsync
                }
                val data = mutableListOf<LocalTransaction>()
                for (purchase in list) {
                    // Purchases with no product id are skipped.
                    val productId = purchase.products.getOrNull(0) ?: continue
                    // Example: a product with quantity 1 or no known quantity is skipped, while
                    // one with quantity 3 is kept unless its id is in the acknowledged set.
                    manager.products.getQuantity(productId).also { level ->
                        if (level == null || level == 1) {
                            return@also
                        }
                        Logger3.debug { "queryPurchaseHistoryAsync - ${purchase.originalJson}" }
                        if (productId in activeProductIds) {
                            return@also
                        }
                        // A purchase time of zero or less is replaced with the current time.
                        val purchaseTime = purchase.purchaseTime.takeIf { it > 0 } ?: TimeUtil.now()
                        data += LocalTransaction(
                            productId,
                            purchase.purchaseToken,
                            purchase.signature,
                            purchaseTime,
                        )
                    }
                }
                // Each type posts only when it found something, with a null caller event so no
                // launch is answered.
                if (data.isNotEmpty()) {
                    EventBus.post(
                        EventType.ChargeTransactions.ordinal,
                        ChargeManager.TransactionsPayload(null, data)
                    )
                }
            }
        }
    }
}
