/*
 * Implements the login callback contract with fixed answers: UI support is reported absent and
 * login requests are refused on the spot. The two dialog hooks report true as soon as the dialog
 * is requested, not once the user acts.
 */
package com.velriren.sdk.business.mudi

import com.velriren.sdk.business.LoginCallbackContract
import com.velriren.sdk.business.login1.LoginAccount
import com.velriren.sdk.business.login1.TransferManager

/**
 * Most hooks decline by returning false or null; only d() and onResult(text, fn) act, by showing store
 * guide dialogs.
 */
object NoopLoginCallback : LoginCallbackContract {
    /**
     * The getter returns this object itself, so it is never null despite the nullable type.
     */
    val instance: LoginCallbackContract? get() = this

    override fun isUiSupported(): Boolean {
        return false
    }
    override fun a(): Any? {
        return null
    }

    /**
     * Answers at once, on the calling thread, with no check data.
     */
    override fun showUi(fn: (TransferManager.CheckData?) -> Unit) {
        fn(null)
    }

    override fun c() = false

    /**
     * Shows the second guide dialog, whose dismissal posts a StoreGuide event, and reports the
     * hook as handled.
     */
    override fun d() = StoreGuideTwoDialog().let {
        it.showGuideDialog()
        true
    }

    override fun handleLogoutConfirm(fn: (Boolean) -> Unit) = false

    override fun f() = false

    override fun c(fn: (Int) -> Unit) = false

    override fun a(map: Map<String, String>) {
    }

    override fun g() = false

    override fun handleLogoutTips(fn: (Int) -> Unit) = false

    override fun requestLogin(fn: (Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit) = false

    override fun e(): Boolean {
        return false
    }

    override fun requestLogin(fn: (Boolean) -> Unit) = false

    override fun forwardJson(jsonStr: String) = false

    override fun a(tag: String?, content: String, flag: Boolean) = false

    override fun b(str: String?) = false
    override fun submit(account: Pair<String, String>) = false

    /**
     * One of the dialog's buttons calls fn later. If the activity is finishing, the dialog is not
     * shown and fn is never called.
     */
    override fun onResult(text: String, fn: (Boolean) -> Unit)  = StoreGuideDialog().let {
        it.showStoreGuide(text, fn)
        true
    }

    override fun openCustomerService(
        url: String?,
        region: String?,
        country: String?,
        firstPage: Boolean
    ): Boolean {
        return false
    }

    override fun openUrl(
        showToast: Boolean,
        url: String,
        response: Any?
    ): Boolean {
        return false
    }

    /**
     * Declines by answering false at once.
     */
    override fun login(roleId: String, roleName: String, fn: (Boolean) -> Unit) = fn(false)

    override fun showLoginButtons(types: List<LoginAccount>, callback: (LoginAccount?, Boolean?) -> Unit) = false
}
