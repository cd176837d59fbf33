/*
 * Forwards each level to one shared Logger2 tagged AppConfig.sdkName. The annotations generate
 * static Java methods, plus overloads that leave out the tag or both the throwable and the tag.
 */
package com.velriren.sdk.common.logger

import com.velriren.sdk.common.AppConfig

/**
 * The SDK-wide logger (tag AppConfig.sdkName). Java calls it statically: Logger3.info(() -> "..."),
 * Logger3.error(t, () -> "...").
 */
object Logger3 {
    /**
     * This is built when Logger3 is first used, so AppConfig.sdkName is read at that moment.
     */
    private val logger = Logger2(AppConfig.sdkName)

    @JvmStatic @JvmOverloads
    fun log(t: Throwable? = null, tag: String? = null, block: () -> String) = logger.log(t, tag, block)

    @JvmStatic @JvmOverloads
    fun debug(t: Throwable? = null, tag: String? = null, block: () -> String) = logger.debug(t, tag, block)

    @JvmStatic @JvmOverloads
    fun info(t: Throwable? = null, tag: String? = null, block: () -> String) = logger.info(t, tag, block)

    @JvmStatic @JvmOverloads
    fun warn(t: Throwable? = null, tag: String? = null, block: () -> String) = logger.warn(t, tag, block)

    @JvmStatic @JvmOverloads
    fun error(t: Throwable? = null, tag: String? = null, block: () -> String) = logger.error(t, tag, block)
}
