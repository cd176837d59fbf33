/*
 * Hooks the login flow calls so a platform can adjust it: making the device uid, wrapping server
 * users for the session store, hearing of logins, uids and saved accounts, confirming logouts,
 * giving the SIM flag and showing the type picker. Several hooks answer through callbacks rather
 * than return values. The default transformString turns a null payload into an empty string.
 */
package com.velriren.sdk.business.login1

/**
 * The platform hooks of the login flow (LoginManagerPlatform's companion). LoginPlatformBase is the
 * default: most hooks do nothing.
 */
interface LoginPlatformApi {
    fun isDefault(): Boolean

    fun getTag(): String?

    /** The device's own uid made from payload (the device id); by default payload itself. */
    fun transformString(payload: String?): String = payload ?: ""

    /** The account the session store keeps for a server user. */
    fun wrapUser(user: PlatformUserSelfData): UserDataWrapper

    fun onUidReady(uid: String, userId: String?)

    /** Told the "token,uid" of the account saved for the next login. */
    fun onMessage(message: String)

    /** Told the user of each successful login and the type it came through. */
    fun onUserType(user: PlatformUserSelfData, loginMethod: LoginAccount)

    /** Confirms a logout; callback gets whether it goes on. */
    fun confirmResult(confirm: Boolean, callback: (Boolean) -> Unit)

    /** The SIM flag sent with /sdk/user/info (1 for a Chinese SIM). */
    fun querySimFlag(callback: (Int) -> Unit)

    fun reset()

    /** Lets the user choose one of supportedTypes; callback gets (type, false) or (null, true) on cancel. */
    fun showLoginButtonsDialog(supportedTypes: List<LoginAccount>, callback: (LoginAccount?, Boolean?) -> Unit)
}
