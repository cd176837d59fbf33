/*
 * Implements Storage by running every statement on one private queue thread, so calls run one at a
 * time in call order and each callback runs on that thread. The database opens lazily on the first
 * statement, on that same thread. Version 1 with empty create and upgrade hooks means the schema
 * comes only from initSQLs. submit logs any exception and passes the method's failure value to the
 * callback.
 */
package com.velriren.sdk.common.storage

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger2

/**
 * The SQLite database `name`; initSQLs (create ... if not exists) run each time it is opened.
 */
class SqlStorage(private val name: String, private val initSQLs: List<String>) : Storage {
    private val queue = TaskExecutor.createQueue()

    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(ActivityHolder.appContext, name, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {}
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            override fun onOpen(db: SQLiteDatabase) {
                initSQLs.forEach(db::execSQL)
            }
        }.writableDatabase
    }

    override fun execute(sql: String, args: Array<out Any?>, fn: (Boolean) -> Unit) =
        submit(fn, false) { db.execSQL(sql, args); true }

    override fun insert(sql: String, args: Array<out Any?>, fn: (Long?) -> Unit) =
        submit(fn, null) {
            db.compileStatement(sql).use { st ->
                args.forEachIndexed { i, v -> DatabaseUtils.bindObjectToProgram(st, i + 1, v) }
                // This gives the new row id. SQLite gives -1 when an insert fails without
                // throwing.
                st.executeInsert()
            }
        }

    override fun queryMap(sql: String, args: Array<out Any?>, fn: (Map<String, Any?>?) -> Unit) =
        submit(fn, null) { rows(sql, args).firstOrNull() }

    override fun queryList(sql: String, args: Array<out Any?>, fn: (List<Map<String, Any?>>?) -> Unit) =
        submit(fn, null) { rows(sql, args) }

    /**
     * failed is the value fn receives when block throws. fn is called outside the try.
     */
    private fun <R> submit(fn: (R) -> Unit, failed: R, block: () -> R) {
        queue.execute {
            val result = try {
                block()
            } catch (e: Exception) {
                logger.error(e) { "$name: sql failed" }
                failed
            }
            fn(result)
        }
    }

    /**
     * Each argument is bound as its toString() text.
     */
    private fun rows(sql: String, args: Array<out Any?>): List<Map<String, Any?>> =
        db.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { c ->
            val list = ArrayList<Map<String, Any?>>()
            while (c.moveToNext()) {
                // When two columns share a name, the later one wins in the row map.
                list += (0 until c.columnCount).associate { c.getColumnName(it) to value(c, it) }
            }
            list
        }

    /**
     * Each value keeps SQLite's storage class: 42 comes back as Long 42, 1.5 as Double, and text
     * as String.
     */
    private fun value(c: Cursor, i: Int): Any? = when (c.getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
        Cursor.FIELD_TYPE_NULL -> null
        else -> c.getString(i)
    }

    companion object {
        private val logger = Logger2(SqlStorage::class)
    }
}
