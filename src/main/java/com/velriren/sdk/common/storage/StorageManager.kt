/*
 * Wraps one SharedPreferences file, opened through the app context on first access. Every write
 * goes through save, which applies the edit and then either commits it synchronously or queues it
 * with apply. Reads give fixed defaults for a missing key (null, false, 0), so contains is the way
 * to tell a stored zero from a missing key.
 */
package com.velriren.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.velriren.sdk.common.ActivityHolder

/**
 * A named key-value store kept on disk (SharedPreferences), so its values survive a restart of
 * the app. instance() is the SDK's own store; the game's store is StorageManager("app").
 */
class StorageManager(private val name: String) {

    private val prefs: SharedPreferences by lazy {
        ActivityHolder.appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    /** commit = true writes to disk before returning. */
    fun putString(key: String, value: String, commit: Boolean = false) = save(commit) { putString(key, value) }

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = save(false) { putBoolean(key, value) }

    fun getInt(key: String): Int = prefs.getInt(key, 0)

    fun putInt(key: String, value: Int) = save(false) { putInt(key, value) }

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun putLong(key: String, value: Long) = save(false) { putLong(key, value) }

    fun contains(key: String): Boolean = prefs.contains(key)

    fun remove(key: String) = save(false) { remove(key) }

    private fun save(commit: Boolean, edit: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit().apply(edit)
        // apply updates memory at once and writes to disk in the background. commit blocks until
        // the write ends.
        if (commit) editor.commit() else editor.apply()
    }

    companion object {
        private val sdk by lazy { StorageManager("velriren_sdk") }

        fun instance(): StorageManager = sdk
    }
}
