// Part of the stand-in for the SDK's server (see Backend.kt): the user endpoints of the login area
// (/sdk/user/*, /sdk/user1..4/*) and the customer-service red dot. Accounts live in
// BackendState.accounts; what only these endpoints keep (id tokens, links, account passwords,
// transfer codes, the device's last account) is kept here. The notice every user gets and the users
// with an unread customer-service reply are server settings, in BackendState.config (see userInfo
// and serviceDot), so the start example's `config` command can set them.
package com.velriren.backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object LoginRoutes {
    /** Seconds an id token (the game's sid, "it") is valid, and a refresh token ("te"). */
    @Volatile
    @JvmField
    var idTokenSeconds: Long = 3600
    private const val REFRESH_SECONDS = 30L * 24 * 3600

    private class IdToken(val value: String, val expires: Long)

    private class TransferCode(val id: String, val pwd: String, val uid: String, var roleId: String, var roleName: String)

    private val idTokens = ConcurrentHashMap<String, IdToken>()
    /** "type:identity" of a provider account -> uid. */
    private val links = ConcurrentHashMap<String, String>()
    /** account_id -> (uid, password). */
    private val credentials = ConcurrentHashMap<String, Pair<String, String>>()
    private val transferCodes = ConcurrentHashMap<String, TransferCode>()
    /** One-time tokens /sdk/user3/transfer_check gives -> transfer id. */
    private val transferTokens = ConcurrentHashMap<String, String>()
    /** Device id -> uid of the account last logged in there (whom /sdk/user/info is for). */
    private val deviceAccounts = ConcurrentHashMap<String, String>()

    fun register(routes: Routes) {
        routes.on("/sdk/user1/token", ::guestLogin)
        routes.on("/sdk/user1/login", ::login)
        routes.on("/sdk/user1/link", ::link)
        routes.on("/sdk/user1/unlink", ::unlink)
        routes.on("/sdk/user1/del", ::delete)
        routes.on("/sdk/user/token", ::deviceToken)
        routes.on("/sdk/user/info", ::userInfo)
        routes.on("/sdk/user3/transfer_get", ::transferGet)
        routes.on("/sdk/user3/transfer_token", ::transferToken)
        routes.on("/sdk/user3/transfer_check", ::transferCheck)
        routes.on("/sdk/user3/transfer_login", ::transferLogin)
        routes.on("/sdk/user4/account_login") { accountLogin(it, false) }
        routes.on("/sdk/user4/account_register") { accountLogin(it, true) }
        routes.on("/sdk/cs/dot", ::serviceDot)
        routes.on("/sdk/cs/page", ::servicePage)
    }

    /** Forgets what these endpoints keep (BackendState.reset() clears the accounts). */
    @JvmStatic
    fun reset() {
        idTokens.clear(); links.clear()
        credentials.clear(); transferCodes.clear(); transferTokens.clear(); deviceAccounts.clear()
        idTokenSeconds = 3600
    }

    // ---- /sdk/user1: guest, provider and refresh-token logins, links, deletion ----

    /** Guest login: the account of the refresh token sent, else a new account for the device. */
    private fun guestLogin(call: Call): Reply {
        val known = accountByRefreshToken(call["token"])
        val account = known ?: newAccount(call)
        return loggedIn(call, account, isNew = known == null)
    }

    /**
     * type "token": the account of the refresh token (ret 2, which logs the client out, when none);
     * gg (id_token) or fb (access_token): the account linked to that provider account, else a new one
     * linked to it.
     */
    private fun login(call: Call): Reply {
        val type = call["type"].orEmpty()
        if (type == "token") {
            val account = accountByRefreshToken(call["token"]) ?: return Wire.fail("token invalid", 2)
            return loggedIn(call, account, isNew = false)
        }
        val key = providerKey(type, call) ?: return Wire.fail("type not support: $type")
        val linked = links[key]?.let { BackendState.accounts[it] }
        val account = linked ?: newAccount(call).also { links[key] = it.uid }
        return loggedIn(call, account, isNew = linked == null)
    }

    /** ret 1 with the user's custom_token; ret 2 when the provider account is linked to another user. */
    private fun link(call: Call): Reply {
        val account = BackendState.accountBySession(call.session) ?: return Wire.fail("session invalid")
        val key = providerKey(call["type"].orEmpty(), call) ?: return Wire.fail("type not support")
        val owner = links.putIfAbsent(key, account.uid)
        if (owner != null && owner != account.uid) return Wire.fail("linked to another user", 2)
        return Wire.ok(Wire.obj("custom_token" to customToken(account, isNew = false)))
    }

    /** ret 1 with the links left; ret 0 when the type is not linked. */
    private fun unlink(call: Call): Reply {
        val account = BackendState.accountBySession(call.session) ?: return Wire.fail("session invalid")
        val type = call["type"].orEmpty()
        val key = links.entries.firstOrNull { it.value == account.uid && it.key.startsWith("$type:") }?.key
            ?: return Wire.fail("not linked: $type")
        links.remove(key)
        return Wire.ok(Wire.obj("links" to linksOf(account.uid)))
    }

    /** Deletes the session's account (its tokens, links and codes stop working); content.token is the delete token. */
    private fun delete(call: Call): Reply {
        val account = BackendState.accountBySession(call.session) ?: return Wire.fail("session invalid")
        BackendState.accounts.remove(account.uid)
        idTokens.remove(account.uid)
        links.values.removeAll { it == account.uid }
        credentials.values.removeAll { it.first == account.uid }
        transferCodes.values.removeAll { it.uid == account.uid }
        deviceAccounts.values.removeAll { it == account.uid }
        return Wire.ok(Wire.obj("token" to UUID.randomUUID().toString()))
    }

    // ---- /sdk/user: device login and the user's info after a login ----

    /** Device login mode: the device's own account (made on first use), its region and country. */
    private fun deviceToken(call: Call): Reply {
        val did = call["did"].orEmpty()
        if (did.isEmpty()) return Wire.fail("did empty")
        val account = BackendState.accounts.values.firstOrNull { it.extra["device"] == did }
            ?: newAccount(call).also { it.extra["device"] = did }
        deviceAccounts[did] = account.uid
        // firebase_custom_token is a plain "fb-uid-uuid" string here, not the
        // service-account-signed JWT that Firebase Authentication takes as a custom token.
        return Wire.ok(Wire.obj(
            "api_region" to account.region, "country" to account.country,
            "firebase_custom_token" to "fb-${account.uid}-${UUID.randomUUID()}",
            "time" to System.currentTimeMillis() / 1000,
        ))
    }

    /**
     * The user of data's "u" (sent when the user's region is not the client's), else the device's
     * last account: the echoed time with status 1, region, country, the session token, the notice of
     * the server's config (notice, notice_title, is_force_notice "1", ban_user "1" for the ban
     * notice) and whether it has paid.
     */
    private fun userInfo(call: Call): Reply {
        val uid = Wire.unhash(call["data"])?.let { Wire.parseJsonObject(it)["u"] } ?: deviceAccounts[call["did"].orEmpty()]
        val account = uid?.let { BackendState.accounts[it] } ?: return Wire.fail("user not found")
        val config = BackendState.config
        return Wire.ok(Wire.obj(
            "data" to "${call["time"].orEmpty()},1",
            "api_region" to account.region, "country" to account.country, "token" to account.session,
            "notice" to config["notice"], "notice_title" to config["notice_title"],
            "is_force_notice" to if (config["is_force_notice"] == "1") 1 else 0,
            "ban_user" to if (config["ban_user"] == "1") 1 else 0,
            "pd" to if (ChargeRoutes.orders.values.any { it.uid == account.uid && it.paidBy != null }) 1 else 0,
        ))
    }

    // ---- /sdk/user3: transfer codes ----

    /** The transfer code of the user of "token" (a new one when force is 1 or it has none), with the role. */
    private fun transferGet(call: Call): Reply {
        val account = BackendState.accountBySession(call["token"]) ?: return Wire.fail("token invalid")
        val code = transferCodeOf(account.uid, call["force"] == "1")
        code.roleId = call["role_id"].orEmpty()
        code.roleName = call["role_name"].orEmpty()
        return Wire.ok(Wire.obj("data" to "${code.id},${code.pwd}"))
    }

    /** The transfer code of the session's user. */
    private fun transferToken(call: Call): Reply {
        val account = BackendState.accountBySession(call.session) ?: return Wire.fail("session invalid")
        val code = transferCodeOf(account.uid, false)
        return Wire.ok(Wire.obj("data" to "${code.id},${code.pwd}"))
    }

    /** ret 2 for an unknown code or a wrong password; else a one-time login token and the code's role. */
    private fun transferCheck(call: Call): Reply {
        val code = transferCodes[call["transfer_id"].orEmpty()]
        if (code == null || code.pwd != call["transfer_pwd"]) return Wire.fail("transfer code invalid", 2)
        val token = UUID.randomUUID().toString()
        transferTokens[token] = code.id
        return Wire.ok(Wire.obj("token" to token, "role_name" to code.roleName, "role_id" to code.roleId))
    }

    /** Logs in to the account of the checked code; the code is used up. ret 2 for an unknown token. */
    private fun transferLogin(call: Call): Reply {
        val id = transferTokens.remove(call["token"].orEmpty()) ?: return Wire.fail("token invalid", 2)
        val code = transferCodes.remove(id) ?: return Wire.fail("transfer code used", 3)
        val account = BackendState.accounts[code.uid] ?: return Wire.fail("account gone", 4)
        return loggedIn(call, account, isNew = false)
    }

    // ---- /sdk/user4: account and password ----

    /**
     * ret 3 for an account id that is not 4-20 letters, digits or '_', ret 4 for a password that is
     * not 6-20 visible characters; login: ret 2 for an unknown account or a wrong password;
     * register: ret 2 when the account exists, else a new account.
     */
    private fun accountLogin(call: Call, register: Boolean): Reply {
        val id = Wire.unhash(call["account_id"]).orEmpty()
        val pwd = Wire.unhash(call["account_pwd"]).orEmpty()
        if (!Regex("[A-Za-z0-9_]{4,20}").matches(id)) return Wire.fail("account format", 3)
        if (!Regex("[!-~]{6,20}").matches(pwd)) return Wire.fail("password format", 4)
        val known = credentials[id]
        if (register) {
            if (known != null) return Wire.fail("account exists", 2)
            val account = newAccount(call).also { it.name = id }
            credentials[id] = account.uid to pwd
            return loggedIn(call, account, isNew = true)
        }
        if (known == null || known.second != pwd) return Wire.fail("account or password wrong", 2)
        val account = BackendState.accounts[known.first] ?: return Wire.fail("account gone", 2)
        return loggedIn(call, account, isNew = false)
    }

    // ---- customer service ----

    /** The red dot: ret 1 when the user "to" has an unread reply (config cs_replies: uids, comma-separated). */
    private fun serviceDot(call: Call): Reply =
        if (call["to"].orEmpty() in serviceReplies()) Wire.ok() else Wire.envelope(0, "no reply")

    /** The customer-service page; opening it reads the user's replies. */
    private fun servicePage(call: Call): Reply {
        val uid = call["to"].orEmpty()
        val replies = serviceReplies()
        val read = replies.remove(uid)
        BackendState.config["cs_replies"] = replies.joinToString(",")
        return Reply(200, "<html><body>customer service uid=$uid lang=${call["lang"].orEmpty()} read=$read</body></html>",
            "text/html; charset=utf-8")
    }

    // ---- shared ----

    private fun serviceReplies(): MutableList<String> =
        BackendState.config["cs_replies"].orEmpty().split(',').filter { it.isNotEmpty() }.toMutableList()

    private fun newAccount(call: Call): BackendState.Account =
        BackendState.newAccount(call["did"].orEmpty()).also {
            it.region = BackendState.config["region"].orEmpty()
            it.country = BackendState.config["country"].orEmpty()
        }

    private fun accountByRefreshToken(token: String?): BackendState.Account? =
        if (token.isNullOrEmpty()) null else BackendState.accounts.values.firstOrNull { it.refreshToken == token }

    /** The provider account a login or link names: gg by its id_token, fb by its access_token. */
    private fun providerKey(type: String, call: Call): String? {
        val identity = when (type) {
            "gg" -> call["id_token"]
            "fb" -> call["access_token"]
            else -> null
        }
        return if (identity.isNullOrEmpty()) null else "$type:$identity"
    }

    private fun linksOf(uid: String): String =
        links.entries.filter { it.value == uid }.map { it.key.substringBefore(':') }.distinct().sorted().joinToString(",")

    private fun transferCodeOf(uid: String, renew: Boolean): TransferCode {
        val old = transferCodes.values.firstOrNull { it.uid == uid }
        if (old != null && !renew) return old
        if (old != null) transferCodes.remove(old.id)
        val code = TransferCode(
            id = UUID.randomUUID().toString().replace("-", "").take(10).uppercase(),
            pwd = UUID.randomUUID().toString().replace("-", "").take(8),
            uid = uid, roleId = "", roleName = "",
        )
        transferCodes[code.id] = code
        return code
    }

    /** A login answer: a fresh id token, the device's last account set to this one. */
    private fun loggedIn(call: Call, account: BackendState.Account, isNew: Boolean): Reply {
        call["did"]?.let { deviceAccounts[it] = account.uid }
        return Wire.ok(Wire.obj("custom_token" to customToken(account, isNew, fresh = true)))
    }

    /** The user as the client reads it (login1.PlatformUserSelfData's JSON keys), as JSON text. */
    private fun customToken(account: BackendState.Account, isNew: Boolean, fresh: Boolean = false): String {
        val now = System.currentTimeMillis() / 1000
        val token = if (fresh) IdToken(UUID.randomUUID().toString(), now + idTokenSeconds).also { idTokens[account.uid] = it }
        else idTokens[account.uid] ?: IdToken("", 0)
        return Wire.obj(
            "u" to account.uid, "rt" to account.createdAt / 1000, "rn" to isNew,
            "tk" to account.refreshToken, "te" to now + REFRESH_SECONDS,
            "it" to token.value, "ite" to token.expires,
            "n" to account.name, "p" to account.extra["photo"].orEmpty(), "e" to account.extra["email"].orEmpty(),
            "lk" to linksOf(account.uid), "ex" to null, "dt" to now, "idt" to 0,
        ).toString()
    }
}
