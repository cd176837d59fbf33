/*
 * Keeps the product catalog keyed by id, loaded lazily from JSON in storage on first access. It
 * also keeps a quantity map derived from that catalog and an in-memory price cache backed by
 * per-product "num^currency" strings. updateProducts merges entries into both maps, then writes
 * the whole catalog back on TaskExecutor, along with the version id when one is given. The
 * quantity map is built from products on first use, so reading quantities first also loads the
 * catalog.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.CommonUtils
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class ProductRegistry {
	private val productsLazy: Lazy<MutableMap<String, StorageKeys.RegKeys>> = lazy { loadProducts() }
	/**
	 * The initializer reads products, so the catalog is loaded before any quantity is available.
	 */
	private val quantitiesLazy: Lazy<MutableMap<String, Int>> = lazy { toQuantityMap() }
	private val priceCache = mutableMapOf<String, Pair<String, String>>()

	val products: Map<String, StorageKeys.RegKeys> get() = productsLazy.value
	val quantities: Map<String, Int> get() = quantitiesLazy.value
	fun allProducts(): Map<String, StorageKeys.RegKeys> = productsLazy.value
	fun getProduct(id: String): StorageKeys.RegKeys? = productsLazy.value[id]
	fun getQuantity(id: String): Int? = quantitiesLazy.value[id]
 	fun hasProducts(): Boolean = productsLazy.value.isNotEmpty()

	/**
	 * A quantity of 0 matches every product; with quantities {a:1, b:5}, getProductIds(5) returns
	 * [b] and getProductIds() returns [a, b].
	 */
	fun getProductIds(quantity: Int = 0): List<String> = buildList {
		quantitiesLazy.value.forEach { (productId, value) ->
			if (quantity == 0 || value == quantity) add(productId)
		}
	}
 	fun getPrice(productId: String): Pair<String, String>? {
		// Parsed prices are cached after the first read; a missing or malformed entry is not
		// cached, so every later call reads storage again.
		priceCache[productId]?.let { return it }
		val prefs = StorageProvider.getStorage(StorageManager)
		val raw = prefs.getString(StorageKeys.productLocaleKey(productId)) ?: return null
		// stored as "num^currency"
		val split = raw.split('^', limit = 2)
		if (split.size != 2 || split[0].isEmpty() || split[1].isEmpty()) return null
		priceCache[productId] = split[0] to split[1]
		return  split[0] to split[1]
	}


	fun findProductId(gameProductId: String): String? =
		productsLazy.value.entries.firstOrNull { it.value.gameProductIds?.contains(gameProductId) == true }?.key

	internal fun setPrice(productId: String, num: String, currency: String) {
		// Empty values are ignored, so a blank can never overwrite a stored price.
		if (num.isEmpty() || currency.isEmpty()) return
		priceCache[productId] = num to currency
		StorageManager.instance().putString(StorageKeys.productLocaleKey(productId), "$num^$currency")
	}

	internal fun setQuantity(productId: String, quantity: Int) {
		// Only the in-memory map changes; saveProducts persists products alone, so after a reload
		// quantities come back from each product's stored quantity.
		quantitiesLazy.value[productId] = quantity
	}

	internal fun updateProducts(map: Map<String, StorageKeys.RegKeys>, versionId: String?) {
		map.forEach { (id, info) ->
			quantitiesLazy.value[id] = info.quantity
			productsLazy.value[id] = info
		}
		// The save runs asynchronously and serializes whatever the product map holds when it
		// executes.
		TaskExecutor.execute { this.saveProducts(versionId) }
	}

 	private fun toQuantityMap(): MutableMap<String, Int> {
		val result = mutableMapOf<String, Int>()
		products.forEach { (id, info) -> result[id] = info.quantity }
		return result
	}

	private fun loadProducts(): MutableMap<String, StorageKeys.RegKeys> {
		val prefs = StorageProvider.getStorage(StorageManager)
		val json = prefs.getString(StorageKeys.productInfosKey)
		val result = mutableMapOf<String, StorageKeys.RegKeys>()
		if (json.isNullOrEmpty()) return result
		// An empty or missing value gives an empty map, and so does a decode failure, which is
		// only printed and not rethrown.
		try {
			val restored = CommonUtils.json().decodeFromString(
				MapSerializer(String.serializer(), StorageKeys.RegKeys.serializer()),
				 json
			)
			result.putAll(restored)
		} catch (t:Throwable) {
			t.printStackTrace()
		}
		return result
	}

	private fun saveProducts(versionId: String?) {
		val prefs = StorageProvider.getStorage(StorageManager)
		prefs.putString(StorageKeys.productInfosKey,  CommonUtils.json().encodeToString(MapSerializer(String.serializer(), StorageKeys.RegKeys.serializer()), productsLazy.value))
		if (!versionId.isNullOrEmpty()) {
			StorageManager.instance().putString(StorageKeys.productInfosVersionKey, versionId)
		}
	}

	companion object {
		/**
		 * Transaction onComplete compares its state against these values to choose between
		 * acknowledging and consuming.
		 */
		internal const val STATE_PURCHASED = 1
		internal const val STATE_PENDING = 2
		internal const val STATE_ACKNOWLEDGED = 3
	}
}
