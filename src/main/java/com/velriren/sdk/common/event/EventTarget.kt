/*
 * Pairs a call's id and data with the function that receives its reply.
 */
package com.velriren.sdk.common.event

import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.logger.Logger2

/**
 * One call waiting for its reply: fn gets the reply's code, the text of its ResultCode and its data.
 */
data class EventTarget<T, R>(
    val id: Int,
    val data: T,
    val fn: (Int, String, R) -> Unit,
) {
    /**
     * The cast to R is unchecked, so a wrong data type fails inside fn; that and any other throw
     * from fn are logged here and reported without a second log, never passed on to the queue.
     */
    fun respond(meta: EventMeta) {
        try {
            @Suppress("UNCHECKED_CAST")
            fn(meta.key, ErrorReporter.describeCode(meta.resultCode), meta.data as R)
        } catch (e: Throwable) {
            logger.error(e) { EventObserver.exceptionMessage(id) }
            ErrorReporter.report(e, false)
        }
    }

    companion object {
        private val logger = Logger2(EventTarget::class)
    }
}
