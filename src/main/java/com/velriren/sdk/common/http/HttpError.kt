/*
 * Carries the failure of one try as an exception with an int status, and provides a ready-made
 * retry check to pass as HttpClient.send's shouldRetry.
 */
package com.velriren.sdk.common.http

/**
 * A request that failed: status is the HTTP status, or NO_STATUS when no answer came (cause says
 * why).
 */
class HttpError(val status: Int, message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        const val NO_STATUS = -1
    }
}

/** The failures worth sending again: no answer at all, or a server error (5xx). */
fun httpRetryCheckErrorStatus(e: HttpError): Boolean = e.status == HttpError.NO_STATUS || e.status >= 500
