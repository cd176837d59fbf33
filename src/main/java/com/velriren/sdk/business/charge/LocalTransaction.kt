/*
 * Represents a purchase rebuilt from a stored token, signature and time rather than a live
 * Purchase, and passes true to PlatformTransaction. Both onComplete and hasNewerCachedVersion use
 * a per-token boolean flag in StorageManager. When the version info matches, onComplete sets that
 * flag. A later failed transaction with the same token then reports a newer cached version. The
 * region is always the SDK's current one, and there is never an order sn.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.business.HashedText
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.TimeUtil

class LocalTransaction(
	override val productId: String,
	val purchaseToken: String,
	val signature: String,
	val purchaseTime: Long
) : PlatformTransaction(true) {
	/**
	 * Evaluated once at construction, so it captures whichever user id is logged in at that
	 * moment.
	 */
	override val orderId: String = "GR_${
		TimeUtil.hash(
			"${SdkCore.loginRecorder.userId.value}^$productId^$purchaseTime"
		)
	}"

	/**
	 * Only failed transactions check the stored token flag; in every other case the decision is
	 * left to the parent.
	 */
	override fun hasNewerCachedVersion(uid: String): Boolean {
		if (isFailed) {
			val key = "t_filter_token_" + TimeUtil.hash(purchaseToken)
			val i = StorageManager.instance().getBoolean(key)
			if (i) {
				return true
			}
		}
		return super.hasNewerCachedVersion(uid)
	}


	override val endpoint: String?
		get() {
			if (isSucceeded ) {
				if (purchaseTime>0) {
					return purchaseTime.toString()
				} else {
					return null
				}
			} else {
				return null
			}
		}

	override val baseUrl: String
		get() =  SdkCore.currentRegion()

	override fun buildParams(products: ProductRegistry): Map<String, Any?> {
 		// Hashes the derived GR_ order id and sends no money, currency or order_sn, unlike the
 		// Play transaction.
 		val data = HashedText("${SdkCore.loginRecorder.token.value},$orderId,${SdkCore.deviceInfo.deviceId}")
		val yypk = productId
		val params: MutableMap<String, Any?> = mutableMapOf(
			"purchase_token" to purchaseToken,
			"product_id" to yypk,
			"data" to data,
			"package_name" to ActivityHolder.appContext.packageName,
 		)
		return params
	}

	override val orderSn: String?
		get() = null

	override fun onComplete() {
		// The version info is cast to a nullable pair, and only its second element is examined.
		@Suppress("UNCHECKED_CAST") val post = versionInfo.value as Pair<String, String>?
		// remember tokens whose version ends with "^9999^2" so they are filtered later
		if (post?.second?.endsWith("^9999^2") == true) {
			val sto =  StorageManager.instance()
			val key = "t_filter_token_" + TimeUtil.hash(purchaseToken)
			sto.putBoolean(key,true)
		}
	}
}
