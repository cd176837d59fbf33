package com.velriren.sdk.business.mudi

import com.velriren.sdk.business.LoginCallbackContract
import com.velriren.sdk.business.login1.TransferManager

/**
 * Most hooks decline by returning false or null; only d() and a(text, fn) act, by showing store
 * guide dialogs.
 */
object NoopLoginCallback : LoginCallbackContract {
    override fun b(): Boolean {
        return false
    }
    override fun a(): Any? {
        return null
    }

    /**
     * Calls fn at once with null so a caller waiting on it still continues.
     */
    override fun b(fn: (TransferManager.CheckData?) -> Unit) {
        fn(null)
    }

    override fun c() = false

    /**
     * Returns true once the dialog is requested, even if a finishing activity skips it.
     */
    override fun d() = StoreGuideTwoDialog().let {
        it.showGuideDialog()
        true
    }

    /**
     * Returns false without ever calling fn.
     */
    override fun e(fn: (Boolean) -> Unit) = false

    override fun f() = false

    override fun c(fn: (Int) -> Unit) = false

    override fun a(map: Map<String, String>) {
    }

    override fun g() = false

    override fun a(fn: (Int) -> Unit) = false

    override fun a(fn: (Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit) = false

    override fun e(): Boolean {
        return false
    }

    override fun d(fn: (Boolean) -> Unit) = false

    override fun a(jsonStr: String) = false

    override fun a(tag: String?, content: String, flag: Boolean) = false

    override fun b(str: String?) = false
    override fun a(account: Pair<String, String>) = false

    /**
     * True means the dialog was requested; its buttons later call fn.
     */
    override fun a(text: String, fn: (Boolean) -> Unit)  = StoreGuideDialog().let {
        it.showStoreGuide(text, fn)
        true
    }

    override fun a(
        url: String?,
        region: String?,
        country: String?,
        firstPage: Boolean
    ): Boolean {
        return false
    }

    override fun a(
        showToast: Boolean,
        url: String,
        response: Any?
    ): Boolean {
        return false
    }
}
