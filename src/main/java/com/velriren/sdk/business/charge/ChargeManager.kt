/*
 * getHandlers binds each charge event id to a handler. The ValueEventHandler entries that listen
 * to ChargeProductTypes hold their calls until onActive posts that event when the catalog load
 * ends. The handlers pass the work on: provider for the store, handler for new charges, processor
 * for transaction results, notifier for finished orders and unfinished for orders the server
 * holds. Answers are posted with EventBus.post to the id of the event that asked, with a status of
 * 1 or 0 and a ResultCode ordinal.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.Velriren_ChargeOptions
import com.velriren.sdk.Velriren_DataCharge
import com.velriren.sdk.Velriren_DataChargeProduct
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.ValueEventHandler
import com.velriren.sdk.common.executor.TaskExecutor

/**
 * The charge EventManager: owns the charge parts and answers the charge events. The store parts
 * start once the app is active (OnBecomeActive); the calls that need the store and the product
 * kinds wait until the catalog is loaded (ChargeProductTypes).
 */
class ChargeManager : EventManager {
    /** Serial queue of the notify records (ChargeNotifier). */
    val workQueue: Lazy<TaskExecutor> = lazy { TaskExecutor.createQueue() }

    /** Product kinds by id (1 consumable, 2 permanent, 3 subscription), prices and game ids. */
    internal val products = ProductRegistry()

    val provider = GoogleChargeProvider(this)
    private val processor = ChargeProcessor(this)
    private val notifier = ChargeNotifier(this)
    private val handler = ChargeHandler(this)
    private val unfinished = UnfinishedCharge()
    /**
     * Set on the first OnBecomeActive, so later ones do not connect the store or load the catalog
     * again.
     */
    private var started = false

    /** ChargeTransactions data: the transactions, and the call (type) that waits for their result. */
    class TransactionsPayload(
        val type: Int?,
        val transactions: List<PlatformTransaction>,
        val autoLoop: Boolean = false,
    )

    internal fun resultHandler(): ChargeNotifier = notifier

    /** (in-app ids, subscription ids); a subscription is a catalog product of kind 3. */
    fun splitProductIds(ids: List<String>): Pair<List<String>, List<String>> =
        ids.partition { products.getQuantity(it) != 3 }

    override fun getHandlers(): List<EventHandler<*, *>> = listOf(
        EventReceiver(EventType.OnBecomeActive.ordinal, ::onActive),
        ValueEventHandler(EventType.Charge.ordinal, ::callCharge).listen(EventType.ChargeProductTypes.ordinal),
        EventReceiver(EventType.ChargeSetCallback.ordinal, ::onSetCallback),
        EventReceiver(EventType.ChargeFinished.ordinal, ::onFinished),
        ValueEventHandler(EventType.ChargeProducts.ordinal, ::callProducts).listen(EventType.ChargeProductTypes.ordinal),
        ValueEventHandler(EventType.ChargeRecovery.ordinal, ::callRecovery).listen(EventType.ChargeProductTypes.ordinal),
        EventReceiver(EventType.ManageSubscriptions.ordinal, ::onManageSubscriptions),
        EventReceiver(EventType.ChargeTransactions.ordinal, ::onTransactions),
        ValueEventHandler(EventType.ChargeUnfinish.ordinal, ::callUnfinish),
    )

    /** Connects the store, starts the notify resends and loads the catalog (ChargeProductTypes after it). */
    private fun onActive(id: Int, data: Any?, context: EventHandlerContext) {
        if (started) return
        started = true
        provider.initBillingClient()
        notifier.startRetry()
        HandlerProductInfos().loadProducts { map, version ->
            if (map != null) {
                // Only each catalog entry's kind and game ids are kept, keyed by product id,
                // together with the catalog version.
                products.updateProducts(map.mapValues { StorageKeys.RegKeys(it.value.type, it.value.gameIds) }, version)
            }
            // Posted even when the load failed (map is null), so the held Charge, ChargeProducts
            // and ChargeRecovery calls still run, using the kinds products already held.
            EventBus.post(EventType.ChargeProductTypes.ordinal, products.quantities)
        }
    }

    private fun callCharge(id: Int, options: Velriren_ChargeOptions, context: EventHandlerContext) {
        handler.charge(options)
    }

    private fun onSetCallback(id: Int, fn: (Int, String, Velriren_DataCharge) -> Unit, context: EventHandlerContext) {
        // The callback is stored on SdkCore, not in this manager, and each later ChargeSetCallback
        // replaces it.
        SdkCore.directCallback.value = fn
    }

    private fun onFinished(id: Int, orderSn: String, context: EventHandlerContext) {
        notifier.onOrderDone(orderSn)
    }

    /** Answers the store's products in the order asked; an id the store does not know is left out. */
    private fun callProducts(id: Int, ids: List<String>, context: EventHandlerContext) {
        // An empty request is answered at once, without querying the store.
        if (ids.isEmpty()) {
            EventBus.post(id, 1, ResultCode.Success.ordinal, emptyList<Velriren_DataChargeProduct>())
            return
        }
        // The store's answer comes back to this observer as a map keyed by product id.
        val reply = EventBus.getEventQueue().addObserver<Map<String, PlatformProduct>> { _, found, _ ->
            val list = ids.mapNotNull { found[it] }.map {
                products.setPrice(it.productId, it.number, it.currencyCode)
                Velriren_DataChargeProduct(
                    it.productId, it.price, it.number, it.currencyCode,
                    products.getProduct(it.productId)?.gameProductIds
                )
            }
            EventBus.post(id, 1, ResultCode.Success.ordinal, list)
        }
        provider.queryProductDetails(ids, 0, reply)
    }

    private fun callRecovery(id: Int, data: Any?, context: EventHandlerContext) {
        provider.queryPurchases(id)
    }

    private fun onManageSubscriptions(id: Int, sku: String?, context: EventHandlerContext) {
        provider.manageSubscriptions(sku)
    }

    private fun onTransactions(id: Int, payload: TransactionsPayload, context: EventHandlerContext) {
        val type = payload.type
        if (payload.autoLoop) {
            // Orders the server holds open are paid already: each gives its own result, no receipt
            // is checked.
            val uid = SdkCore.session.userId()
            // count is used instead of any, so every transaction is processed even after one
            // succeeds; delivered is true when at least one processResult returns true.
            val delivered = payload.transactions.count {
                processor.processResult(it, (it as UnfinishedPlatformTransaction).createResult(uid))
            } > 0
            // A null type means no call is waiting, so nothing is posted.
            if (type != null) {
                // For example, three orders with none delivered post status 0 and
                // ChargeTransactionInvalid.
                val code = if (delivered) ResultCode.Success else ResultCode.ChargeTransactionInvalid
                EventBus.post(type, if (delivered) 1 else 0, code.ordinal)
            }
            return
        }
        // A recovery that found nothing is done (1): the caller shows that nothing was restored.
        if (payload.transactions.isEmpty() && type == EventType.ChargeRecovery.ordinal) {
            EventBus.post(type, 1, ResultCode.Success.ordinal)
            return
        }
        // Everything else, including an empty list for any type other than ChargeRecovery, goes to
        // the processor.
        processor.handleTransactions(payload.transactions, type)
    }

    private fun callUnfinish(id: Int, orderSn: String?, context: EventHandlerContext) {
        // A null list is answered as Fail with status 0; any list, even an empty one, is answered
        // as Success with status 1.
        unfinished.queryUnfinish(orderSn) { list ->
            val code = if (list != null) ResultCode.Success else ResultCode.Fail
            EventBus.post(id, if (list != null) 1 else 0, code.ordinal, list)
        }
    }
}
