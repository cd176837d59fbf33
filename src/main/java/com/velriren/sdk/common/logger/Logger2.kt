/*
 * Every level method goes through write, which builds the message and passes it to
 * android.util.Log at that level. A throwable's stack trace is added on a new line. Nothing here
 * filters by level, so the block runs once on every call.
 */
package com.velriren.sdk.common.logger

import android.util.Log
import com.velriren.sdk.common.AppConfig
import kotlin.reflect.KClass

/**
 * One logger per owner class: the owner's simple name is the tag unless a call names another.
 * The message block runs when the line is written.
 */
class Logger2 internal constructor(private val defaultTag: String) {

    /**
     * A class with no simple name, such as an anonymous one, falls back to AppConfig.sdkName as
     * its tag.
     */
    constructor(owner: KClass<*>) : this(owner.simpleName ?: AppConfig.sdkName)

    fun log(t: Throwable? = null, tag: String? = null, block: () -> String) = write(Log.VERBOSE, t, tag, block)

    fun debug(t: Throwable? = null, tag: String? = null, block: () -> String) = write(Log.DEBUG, t, tag, block)

    fun info(t: Throwable? = null, tag: String? = null, block: () -> String) = write(Log.INFO, t, tag, block)

    fun warn(t: Throwable? = null, tag: String? = null, block: () -> String) = write(Log.WARN, t, tag, block)

    fun error(t: Throwable? = null, tag: String? = null, block: () -> String) = write(Log.ERROR, t, tag, block)

    private fun write(level: Int, t: Throwable?, tag: String?, block: () -> String) {
        val msg = if (t == null) block() else block() + "\n" + Log.getStackTraceString(t)
        Log.println(level, tag ?: defaultTag, msg)
    }
}
