/*
 * Declares hooks that let an outside UI layer replace the SDK's own login, logout, transfer,
 * store-guide, customer-service and web dialogs. Most hooks return whether they took the job. The
 * callbacks passed in later carry the user's answer back to the SDK. Declining leaves the SDK to
 * do the job its own way, so a hook must not call fn after it has returned false.
 */
package com.velriren.sdk.business

import com.velriren.sdk.business.login1.LoginAccount
import com.velriren.sdk.business.login1.TransferManager

/**
 * Hooks an outside UI layer may take over (MudiProvider.getMudiConfig()). A hook that returns
 * false (or null) declines, and the SDK does the job itself.
 */
interface LoginCallbackContract {
    fun isUiSupported(): Boolean
    fun a(): Any?
    /** Shows the transfer-code UI; fn gets the checked transfer data, or null when dismissed. */
    fun showUi(fn: (TransferManager.CheckData?) -> Unit)
    fun c(): Boolean
    fun d(): Boolean
    /**
     * Returning true means this layer shows the logout confirmation, and fn later gets the user's
     * choice.
     */
    fun handleLogoutConfirm(fn: (Boolean) -> Unit): Boolean
    fun f(): Boolean
    fun c(fn: (Int) -> Unit): Boolean
    fun a(map: Map<String, String>)
    fun g(): Boolean
    /**
     * Like handleLogoutConfirm, but fn gets an Int answer instead of a Boolean.
     */
    fun handleLogoutTips(fn: (Int) -> Unit): Boolean
    /** Asks for account and password; fn gets them, whether to register, and a reply hook. */
    fun requestLogin(fn: (Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit): Boolean
    fun e(): Boolean
    fun requestLogin(fn: (Boolean) -> Unit): Boolean
    fun forwardJson(jsonStr: String): Boolean
    fun a(tag: String?, content: String, flag: Boolean): Boolean
    fun b(str: String?): Boolean
    fun submit(account: Pair<String, String>): Boolean
    /** Shows the store guide with text; fn gets the user's answer. */
    fun onResult(text: String, fn: (Boolean) -> Unit): Boolean
    /** Shows the customer-service page at url itself; false leaves it to the browser. */
    fun openCustomerService(url: String?, region: String?, country: String?, firstPage: Boolean): Boolean
    /**
     * showToast and response are passed through as given. The return value follows the same
     * take-or-decline rule as the other hooks.
     */
    fun openUrl(showToast: Boolean, url: String, response: Any?): Boolean
    /** Confirms the transfer login of a role; fn gets the user's answer. */
    fun login(roleId: String, roleName: String, fn: (Boolean) -> Unit)
    fun showLoginButtons(types: List<LoginAccount>, callback: (LoginAccount?, Boolean?) -> Unit): Boolean
}
