// Part of the stand-in for the SDK's server (see Backend.kt): the state its answers are computed
// from, shared by every area's routes, and what it has received.
package com.velriren.backend

import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object BackendState {

    /** Content of /sdk/api/config/ (the app's server config), as the start example or a test sets it. */
    @JvmField
    val config: MutableMap<String, String> = ConcurrentHashMap()

    /** Device ids on the white list (/sdk/api/checkWhiteDevice). */
    @JvmField
    val whiteDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Popup texts by type (/sdk/api/popup), and the devices that were given each. */
    @JvmField
    val popupTexts: MutableMap<String, String> = ConcurrentHashMap()
    internal val popupsShown: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** When true, the server's clock is unavailable and /proxygo/sdk/api/getTime1 says so. */
    @Volatile
    @JvmField
    var clockUnavailable: Boolean = false

    /** An account of the SDK server. Areas keep their own fields in [extra]. */
    class Account(val uid: String, val did: String) {
        @Volatile var session: String = UUID.randomUUID().toString()
        @Volatile var refreshToken: String = UUID.randomUUID().toString()
        @Volatile var name: String = ""
        @Volatile var region: String = ""
        @Volatile var country: String = ""
        val createdAt: Long = System.currentTimeMillis()
        val extra: MutableMap<String, String> = ConcurrentHashMap()
    }

    @JvmField
    val accounts: MutableMap<String, Account> = ConcurrentHashMap()

    private val nextUid = AtomicLong(100000)

    /** Opens a new account for the device. */
    fun newAccount(did: String): Account {
        val account = Account(nextUid.incrementAndGet().toString(), did)
        accounts[account.uid] = account
        return account
    }

    /** The account whose session token this is. */
    fun accountBySession(token: String?): Account? =
        if (token.isNullOrEmpty()) null else accounts.values.firstOrNull { it.session == token }

    /** Every request received, in order (path and params). */
    class Received(val path: String, val params: Map<String, String>) {
        override fun toString(): String = "$path $params"
    }

    private val received: MutableList<Received> = CopyOnWriteArrayList()

    internal fun record(call: Call) {
        received.add(Received(call.path, call.params))
    }

    /** What was received on path, oldest first. */
    @JvmStatic
    fun received(path: String): List<Received> = received.filter { it.path == path }

    @JvmStatic
    fun receivedAll(): List<Received> = Collections.unmodifiableList(received)

    /** Forgets everything (between tests). */
    @JvmStatic
    fun reset() {
        config.clear(); whiteDevices.clear(); popupTexts.clear(); popupsShown.clear()
        accounts.clear(); received.clear(); clockUnavailable = false
    }
}
