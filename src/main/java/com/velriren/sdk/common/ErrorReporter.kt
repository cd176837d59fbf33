/*
 * Collects every reported error: report logs the error unless told not to, then passes the
 * throwable to the callback if one is set. The two resolvers turn numeric event and result ids
 * into names for logs and replies.
 */
package com.velriren.sdk.common

import com.velriren.sdk.common.logger.Logger3
import kotlinx.atomicfu.atomic

/**
 * Every error the SDK reports goes through here: it is logged and handed to the callback
 * (CrashReportHandler once the app is active). Event and result ids become names through the
 * resolvers InitEventHandler sets, else their number.
 */
object ErrorReporter {
    /**
     * When a resolver is unset or returns null, the number is used as text, so eventName(12) gives
     * "12".
     */
    val eventNameResolver = atomic<((Int) -> String?)?>(null)
    val resultNameResolver = atomic<((Int) -> String?)?>(null)

    @Volatile
    private var callback: ErrorCallback? = null

    fun setCallback(cb: ErrorCallback) {
        callback = cb
    }

    /** log = false when the caller has logged it already. */
    @JvmStatic @JvmOverloads
    fun report(t: Throwable, log: Boolean = true) {
        if (log) Logger3.error(t, "ErrorReporter") { "report" }
        // With no callback set, the error is only logged.
        callback?.onError(t)
    }

    fun eventName(id: Int): String? = eventNameResolver.value?.invoke(id) ?: "$id"

    fun describeCode(code: Int): String = resultNameResolver.value?.invoke(code) ?: "$code"
}
