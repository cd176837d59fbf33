package com.velriren.sdk.common.storage

/**
 * An SQL database used asynchronously: each call runs on the store's own thread and answers fn
 * there. A failed statement answers false or null.
 */
interface Storage {
    /** fn(true) when the statement ran. */
    fun execute(sql: String, args: Array<out Any?>, fn: (Boolean) -> Unit)

    /** fn(row id of the inserted row). */
    fun insert(sql: String, args: Array<out Any?>, fn: (Long?) -> Unit)

    /** fn(first row, column name to value), null when there is no row. */
    fun queryMap(sql: String, args: Array<out Any?>, fn: (Map<String, Any?>?) -> Unit)

    /** fn(all rows). */
    fun queryList(sql: String, args: Array<out Any?>, fn: (List<Map<String, Any?>>?) -> Unit)
}
