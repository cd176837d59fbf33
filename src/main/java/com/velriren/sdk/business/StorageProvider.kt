/*
 * Returns the SDK's default store whatever space is passed; the argument only selects this
 * overload.
 */
package com.velriren.sdk.business

import com.velriren.sdk.common.storage.StorageManager

/**
 * The SDK's own key-value store (the default StorageManager); the game's store is "app".
 */
object StorageProvider {
    @Suppress("UNUSED_PARAMETER")
    fun getStorage(space: StorageManager.Companion): StorageManager = StorageManager.instance()
}
