/*
 * Keeps a notify_record table keyed by order serial, where status 0 marks orders not yet reported
 * and 1 marks reported ones. add inserts a row as unsent and ignores duplicates, markSent
 * overwrites it with status 1, exists checks for a row of any status, and queryUnsent lists the
 * status-0 serials. Each outcome is passed to a callback, and addSchema supplies the create
 * statement.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.common.storage.Storage

internal class SqliteNotifyRecordStore(private val db: Storage) : NotifyRecordStore {
    
    /**
     * insert or ignore keeps an existing row, so a sent order is never reset to unsent.
     */
    override fun add(orderSn: String, fn: (Boolean) -> Unit) {
        db.execute(
            sql = "insert or ignore into notify_record(order_sn, status) values(?, 0)",
            args = arrayOf(orderSn),
            fn = fn
        )
    }
    
    override fun exists(orderSn: String, fn: (Boolean) -> Unit) {
        db.queryMap(
            sql = "select order_sn from notify_record where order_sn = ?",
            args = arrayOf(orderSn),
            fn = { result -> fn(!result.isNullOrEmpty()) }
        )
    }
    
    /**
     * A null query result stays null and an empty one becomes an empty list; missing or blank
     * serials are dropped.
     */
    override fun queryUnsent(fn: (List<String>?) -> Unit) {
        db.queryList(
            sql = "select order_sn from notify_record where status = 0",
            args = arrayOf(),
            fn = { result ->
                if (result == null) {
                    fn(null)
                } else if (result.isEmpty()) {
                    fn(emptyList())
                } else {
                    fn(result.mapNotNull { it["order_sn"]?.toString()?.takeIf { s -> s.isNotEmpty() } })
                }
            }
        )
    }
    
    override fun markSent(orderSn: String, fn: (Boolean) -> Unit) {
        // replace also inserts the row when it does not exist yet.
        db.execute(
            sql = "replace into notify_record(order_sn, status) values(?, 1)",
            args = arrayOf(orderSn),
            fn = fn
        )
    }
    
    companion object {
        @JvmStatic
        fun addSchema(sqls: MutableList<String>) {
            sqls.add("create table if not exists notify_record(order_sn text primary key,status integer)")
        }
    }
}
