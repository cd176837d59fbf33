/*
 * Data goes from send to attempt to perform. send only moves the work onto the background pool.
 * attempt makes one try and then either retries or answers. perform builds the URL or the form
 * body, opens the connection and turns the outcome into an (error, response) pair without
 * throwing. A retry comes back through the shared scheduler and then the pool, so no pool thread
 * sleeps during the backoff.
 */
package com.velriren.sdk.common.http

import com.velriren.sdk.common.executor.TaskExecutor.Pools
import com.velriren.sdk.common.logger.Logger2
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Sends requests on the background pool over HttpURLConnection and answers the callback there,
 * off the caller's thread: (null, response) for a 2xx answer, else (error, response or null).
 * A failure that shouldRetry accepts (by default none) is sent again while the request allows it,
 * after 1, 2, 4 ... up to 30 seconds.
 */
object HttpClient {
    /**
     * This value is used for both the connect timeout and the read timeout, so each phase of one
     * try may wait up to 10 seconds.
     */
    private const val TIMEOUT_MS = 10_000
    private val logger = Logger2(HttpClient::class)

    fun send(
        request: HttpRequest,
        callback: (HttpError?, HttpResponse?) -> Unit,
        shouldRetry: (HttpError) -> Boolean = { false },
    ) {
        Pools.background.execute { attempt(request, callback, shouldRetry, 0) }
    }

    private fun attempt(
        request: HttpRequest,
        callback: (HttpError?, HttpResponse?) -> Unit,
        shouldRetry: (HttpError) -> Boolean,
        tries: Int,
    ) {
        val (error, response) = perform(request)
        // The retry count and the retryOnError flag only allow a retry. shouldRetry has the last
        // word, so with the default { false } nothing is retried. tries counts the retries made so
        // far and starts at 0.
        if (error != null && (tries < request.retry || request.retryOnError.value) && shouldRetry(error)) {
            // 1000 is shifted left by tries, with the shift capped at 5, and the result is capped
            // at 30 s: tries 0 gives 1000, 1 gives 2000, 2 gives 4000, 4 gives 16000, and 5 or
            // more gives 32000, cut to 30000.
            val delay = minOf(1000L shl minOf(tries, 5), 30_000L)
            logger.warn(error) { "$request: retry ${tries + 1} in $delay ms" }
            Pools.scheduler.schedule({
                Pools.background.execute { attempt(request, callback, shouldRetry, tries + 1) }
            }, delay, TimeUnit.MILLISECONDS)
            return
        }
        // The callback runs on whichever pool thread made the last try.
        callback(error, response)
    }

    private fun perform(request: HttpRequest): Pair<HttpError?, HttpResponse?> {
        // The query is built for every method. Keys keep the insertion order of params, and empty
        // params give an empty string.
        val query = request.params.entries.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) }
        val inQuery = request.method.equals("GET", true) || request.method.equals("HEAD", true)
        val url = if (inQuery && query.isNotEmpty()) {
            request.url + (if ('?' in request.url) "&" else "?") + query
        } else {
            request.url
        }
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = request.method.uppercase()
            conn.useCaches = request.useCache
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // Methods other than GET and HEAD always send a body, even an empty one, as UTF-8 form
            // data.
            if (!inQuery) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                conn.outputStream.use { it.write(query.toByteArray()) }
            }
            val status = conn.responseCode
            // Statuses of 400 and up carry their body on errorStream. If that stream is null, the
            // response text is empty.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val response = HttpResponse(status, stream?.use { it.readBytes().decodeToString() }.orEmpty())
            // Any status outside 200..299 counts as an error, and the response is still passed
            // along.
            if (status in 200..299) null to response else HttpError(status, "HTTP $status $url") to response
        } catch (e: Exception) {
            // Any exception, timeouts included, becomes NO_STATUS with no response.
            HttpError(HttpError.NO_STATUS, "$e, $url", e) to null
        } finally {
            // This runs on every path, so the connection is always released.
            conn?.disconnect()
        }
    }

    /**
     * This is form encoding, so a space becomes '+'.
     */
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
}
