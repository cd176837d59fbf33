package com.velriren.sdk.business.charge

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.velriren.sdk.business.HashedText
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.util.TimeUtil

class GooglePlayTransaction(
	private val mBillingClient: BillingClient,
	val purchase: Purchase
) : PlatformTransaction(false) {
	private val transactionExt: TransactionExt

	init {
		// profile ids starting with ",1" are not parsed as a transaction extension
		var ext = purchase.accountIdentifiers?.obfuscatedProfileId
		// A null profile id makes the comparison false, so it goes to parse(null), which returns
		// an extension with every field null.
		transactionExt = if (ext?.startsWith(",1") == true) {
			TransactionExt()
		} else {
			TransactionExt.parse(ext)
		}
	}

	private val orderSnFix:String?
		get() = transactionExt.orderSn

	override val productId: String
		get() = purchase.products[0]

	override val orderId: String
		get() = purchase.orderId ?: ("GR_" + TimeUtil.hash(purchase.purchaseToken))

	override val endpoint: String?
		get() {
			// Only a succeeded transaction with a positive purchase time gets an endpoint: the
			// millisecond timestamp as a decimal string.
			if (purchase.purchaseTime>0 && isSucceeded) {
				return purchase.purchaseTime.toString()
			} else {
				return null
			}
		}

	// region: order sn prefix first, then the extension's region, then the SDK defaults
	override val baseUrl: String
		get() {
			// Example: order sn "EU12345" yields "EU". A sn of exactly two characters skips this
			// branch, because the length must exceed 2.
			if (orderSnFix?.isNotEmpty()==true  && orderSnFix!!.length >2) {
				val re = orderSnFix!!.substring(0, 2)
				return re
			}
			if (transactionExt.region.isNullOrEmpty()) {
				return SdkCore.currentRegion()
			} else {
				return transactionExt.region!!
			}
		}

	override fun buildParams(products: ProductRegistry): Map<String, Any?> {
	 	val orderId = purchase.orderId
		// Uses the raw purchase order id, not the GR_ fallback from orderId, so a missing id
		// appears in the joined text as null.
		val data = HashedText("${SdkCore.loginRecorder.token.value},$orderId,${SdkCore.deviceInfo.deviceId}")
		val yypk = productId
		val detailOld = products.getPrice(yypk)
 		// Money and currency prefer non-empty extension values, then the registry's cached price,
 		// then an empty string; with an empty ext num and a stored "4.99^USD", money is "4.99" and
 		// currency "USD".
 		val params: MutableMap<String, Any?> = mutableMapOf(
			"purchase_token" to purchase.purchaseToken,
			"product_id" to yypk,
			"data" to data,
			"package_name" to ActivityHolder.appContext.packageName,
			"money" to (transactionExt.num.takeIf { !it.isNullOrEmpty() } ?: (detailOld?.first ?: "")),
			"currency" to (transactionExt.currency.takeIf { !it.isNullOrEmpty() } ?: (detailOld?.second ?: "")),
			"order_sn" to transactionExt.orderSn,
		)
		return params
	}



	override val orderSn: String?
		get() = transactionExt.orderSn

	override fun onComplete() {
		// Purchases in the acknowledged or pending state are acknowledged; every other state
		// consumes the purchase, which lets the product be bought again.
		if (state.value==ProductRegistry.STATE_ACKNOWLEDGED||state.value==ProductRegistry.STATE_PENDING) {
			mBillingClient.acknowledgePurchase(
				AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.purchaseToken)
					.build()
			) { res ->
				if (res.responseCode != BillingClient.BillingResponseCode.OK) {
					ErrorReporter.report(
						ErrorEvent(
							code = "Charge_transaction_finish_error",
							msg = "code:${res.responseCode},msg:${res.debugMessage},orderSn:${orderSnFix}"
						)
					)

				}
			}
		} else {
			mBillingClient.consumeAsync(
				ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.purchaseToken)
					.build()
			) { res, _ ->
				if (res.responseCode != BillingClient.BillingResponseCode.OK) {
					// Unlike the acknowledge failure report, this one does not include the order
					// sn.
					ErrorReporter.report(
						ErrorEvent(
							code = "Charge_transaction_finish_error",
							msg = "code:${res.responseCode},msg:${res.debugMessage}"
						)
					)
				}
			}
		}
	}
}
