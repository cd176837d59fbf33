/*
 * Holds transactions waiting to be checked for one order id. A pending flag lets only one check
 * run at a time: enqueue and takeNext raise it, removeHead and setPending(false) lower it.
 */
package com.velriren.sdk.business.charge

internal class TransactionQueue {

    private var pending: Boolean = false

    private val transactions = mutableListOf<PlatformTransaction>()

    internal fun getPending(): Boolean {
        return pending
    }

    internal fun setPending(pending: Boolean) {
        this.pending = pending
    }

    /**
     * A new transaction overwrites the head of a non-empty queue instead of being appended.
     * Returns true only when this call raised pending, meaning the caller should check it now.
     */
    fun enqueue(tran: PlatformTransaction): Boolean {
        if (tran.isNew() && transactions.size > 0) {
            // replace pending tran
            transactions[0] = tran
        } else {
            transactions.add(tran)
        }
        if (this.pending) {
            return false
        }
        this.pending = true
        return true
    }

    /**
     * Clears pending and returns true once no transactions remain, which the caller uses to drop
     * the queue.
     */
    fun removeHead(tran: PlatformTransaction): Boolean {
        // TODO: 不一定是第一个元素
        if (transactions.size > 0) {
            transactions.removeAt(0)
        }
        this.pending = false
        return transactions.isEmpty()
    }

    /**
     * Returns null while pending. Otherwise marks the queue pending and returns the head without
     * removing it.
     */
    fun takeNext(): PlatformTransaction? {
        if (this.pending) return null
        this.pending = true
        // the tran stays in the queue until it is handled
        return if (transactions.size > 0) transactions[0] else null
    }
}
