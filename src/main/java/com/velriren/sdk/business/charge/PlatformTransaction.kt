/*
 * Tracks one platform purchase through verification with an atomic state code (0 new, 1 pending, 2
 * succeeded, 3 failed, as the getters read it) and an optional (uid, version) pair. applyState or
 * applyResult move the state. commit then, on rollback, stores the recorded version under a
 * per-user, per-product key and always calls onComplete. hasNewerCachedVersion reads that key
 * back.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class PlatformTransaction(val filterPreVerify: Boolean) {
    internal val state: AtomicInt = atomic(0)
    internal val versionInfo: AtomicRef<Pair<String, String>?> = atomic(null)

    abstract val orderSn: String?
    abstract val productId: String
    abstract val orderId: String
    abstract val baseUrl: String
    abstract val endpoint: String?

    abstract fun buildParams(products: ProductRegistry): Map<String, Any?>

    open fun applyState(state: Int): Boolean {
        this.state.value = state
        return isSucceeded
    }

    /**
     * Comparison is by string order: with endpoint "abc" and filterPreVerify set, the local
     * version is "abc^2", so a stored "abd" wins and a stored "abc" does not. Pending transactions
     * and empty endpoints never count as outdated.
     */
    open fun hasNewerCachedVersion(uid: String): Boolean {
        Logger3.log { "PlatformTransaction,filterPreVerify=$productId" }
        if (isPending) {
            return false
        }

        var version = endpoint
        if (version.isNullOrEmpty()) {
            return false
        }

        if (filterPreVerify) {
            version += "^2"
        }
        val key = StorageKeys.filterKey(uid, productId)
        val stored = StorageManager.instance().getString(key)
        if (stored != null && stored > version) {
            Logger3.log { "PlatformTransaction,filterPreVerify=$productId,version=$version" }
            return true
        }
        return false

    }

    abstract fun onComplete()

    /** Not verified yet: a newer object of the same order (TransactionQueue) takes its place. */
    fun isNew(): Boolean = state.value == 0

    val isPending: Boolean
        get() {
            return state.value == 1
        }

    /**
     * Both key and version read "" until applyResult has stored a pair.
     */
    val key: String
        get() {
            val value = versionInfo.value
            return value?.first ?: ""
        }

    val version: String
        get() {
            val value = versionInfo.value
            return value?.second ?: ""
        }

    /**
     * The result's productType becomes the state code directly. A non-empty version gets the same
     * "^2" suffix that hasNewerCachedVersion adds, unless reviewFlag is set.
     */
    open fun applyResult(result: ChargeResult) {
        state.value = result.productType
        val version = if (result.version.isNotEmpty() && !result.reviewFlag) {
            "${result.version}^2"
        } else {
            result.version
        }
        versionInfo.value = Pair(result.uid, version)
    }

    val isSucceeded: Boolean
        get() {
            return state.value == 2
        }

    /**
     * The version is written only when rollback is true, a result was applied, the state is not
     * pending and the version is non-empty; onComplete runs in every case.
     */
    fun commit(rollback: Boolean) {
        val value = versionInfo.value
        if (rollback && value != null) {
            val uid = value.first
            val version = value.second
            if (!isPending && version.isNotEmpty()) {
                val key = StorageKeys.filterKey(uid, productId)
                StorageProvider.getStorage(StorageManager).putString(key, version)
            }
        }
        onComplete()
    }


    override fun toString(): String {
        return "$productId,$orderId,$filterPreVerify"
    }

    val isFailed: Boolean
        get() {
            return state.value == 3
        }
}
