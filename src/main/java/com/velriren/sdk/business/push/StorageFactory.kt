package com.velriren.sdk.business.push

import com.velriren.sdk.common.storage.SqlStorage
import com.velriren.sdk.common.storage.Storage

object StorageFactory {
  /**
   * The default storage is built once, on first access, and then shared by every caller.
   */
  private val storageLazy = lazy { createDefaultStorage() }

  val storage: Storage
    get() = storageLazy.value

  fun getSharedStorage(): Storage {
    return storage
  }

  /**
   * AppLifecycle builds the storage and calls back createTable for each table name.
   */
  fun createDefaultStorage(): Storage = AppLifecycle.newStorage(this::createTable)

  fun createStorage(name: String, initSQLs: List<String>): Storage {
    return SqlStorage(name, initSQLs)
  }

  fun createTable(tbl: String): StorageTable {
    return AppLifecycle(tbl, this::createStorage)
  }
}
