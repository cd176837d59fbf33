/*
 * Wraps one log table of the push-event SQLite database. Callers insert a path and data pair, read
 * back the row with the lowest id, and delete rows by id, with each answer arriving through a
 * callback. The Storage is built lazily by dbProvider on first use. The companion's statements
 * create both log tables whenever the database is opened, so either table name works against the
 * same database.
 */
package com.velriren.sdk.business.push

import com.velriren.sdk.common.storage.Storage

/**
 * PushEventStore — 打点日志单表 SQLite 操作。
 *
 * 表名由构造函数指定（"sdk_log" 或 "app_log"）。每个方法独立完成一次 SQLite 操作，
 * 结果通过回调返回。
 *
 */
open class PushEventStore(private val tableName: String, private val dbProvider: () -> Storage) : PushService {

    companion object {
        private val CREATE_STATEMENTS = listOf(
            "create table if not exists sdk_log(id integer primary key AUTOINCREMENT,path text,data text)",
            "create table if not exists app_log(id integer primary key AUTOINCREMENT,path text,data text)",
        )

        fun getStatements(): List<String> = CREATE_STATEMENTS

        /** 用建表语句打开 "pushEvent" 数据库。 */
        fun openDatabase(dbFactory: (String, List<String>) -> Storage): Storage =
            dbFactory("pushEvent", CREATE_STATEMENTS)
    }

    val db: Storage by lazy { dbProvider() }

    /**
     * 插入一条打点消息到表中。
     * 回调参数为插入行的 id。
     */
    override fun insert(path: String, data: String, fn: (Any?) -> Unit) {
        // Passing null for the id column lets SQLite assign the next autoincrement id, which
        // reaches fn as a Long, possibly null.
        db.insert("insert into $tableName values(null, ?, ?)", arrayOf(path, data)) { notifyId(fn, it) }
    }

    /**
     * 删除对应行。
     * 回调参数为是否删除成功。
     */
    override fun delete(id: Any, fn: (Boolean) -> Unit) {
        db.execute("delete from $tableName where id = ?", arrayOf(id)) { notifyBoolean(fn, it) }
    }

    /**
     * 获取最早一条未发送的打点消息。
     * 回调参数为该行，若无则为 null。
     */
    override fun queryOldest(fn: (Map<String, Any?>?) -> Unit) {
        // AUTOINCREMENT ids are never reused, so the lowest id is the earliest surviving insert;
        // limit 0,1 keeps at most one row, which PushSender reads through the keys id, path and
        // data.
        db.queryMap("select * from $tableName order by id limit 0,1", arrayOf()) { notifyRow(fn, it) }
    }

    private fun notifyId(fn: (Any?) -> Unit, v: Long?) = fn(v)

    private fun notifyBoolean(fn: (Boolean) -> Unit, v: Boolean) = fn(v)

    private fun notifyRow(fn: (Map<String, Any?>?) -> Unit, v: Map<String, Any?>?) = fn(v)
}
