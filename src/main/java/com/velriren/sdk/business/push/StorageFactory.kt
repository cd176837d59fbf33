/*
 * Provides one lazily created Storage shared by push code, plus table handles on it. createTable
 * hands PushEventStore a getter for the shared storage, so the database opens on first use through
 * storageLazy.
 */
package com.velriren.sdk.business.push

import com.velriren.sdk.common.storage.SqlStorage
import com.velriren.sdk.common.storage.Storage

object StorageFactory {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first accesses create only one database.
   */
  private val storageLazy = lazy { createDefaultStorage() }

  val storage: Storage
    get() = storageLazy.value

  fun getSharedStorage(): Storage {
    return storage
  }

  /**
   * The "pushEvent" database with the tables of PushEventStore.
   */
  fun createDefaultStorage(): Storage = PushEventStore.openDatabase(this::createStorage)

  fun createStorage(name: String, initSQLs: List<String>): Storage {
    return SqlStorage(name, initSQLs)
  }

  fun createTable(tbl: String): PushService {
    // The storage getter is passed as a lambda rather than as a value, so this call itself does
    // not open the database.
    return PushEventStore(tbl) { storage }
  }
}
