/*
 * Works as a mutable builder: addParams and withCache change this object and return it for
 * chaining. HttpClient reads the same object again on every try, so a change made between tries is
 * seen by the next one.
 */
package com.velriren.sdk.common.http

import kotlinx.atomicfu.atomic

/**
 * A request for HttpClient.send. retry is how many times a failed request is sent again
 * (Int.MAX_VALUE: until it gets through); retryOnError sends it again for as long as it fails.
 * Either way only failures that send's shouldRetry accepts are sent again. params go into the
 * query of a GET and into the form body of other methods. url may be filled in later (ChargeApi
 * builds it from a path).
 */
class HttpRequest(val method: String, var url: String, val retry: Int = 0) {
    /**
     * The flag is atomic so another thread can switch it while retries are running, and it is read
     * after each failure.
     */
    val retryOnError = atomic(false)
    val params = LinkedHashMap<String, String>()
    var useCache = false
        private set

    fun withCache(enabled: Boolean): HttpRequest {
        useCache = enabled
        return this
    }

    fun addParams(map: Map<String, Any?>): HttpRequest {
        // A null value is stored as an empty string. A repeated key overwrites the old value and
        // keeps its first position.
        map.forEach { (k, v) -> params[k] = v?.toString().orEmpty() }
        return this
    }

    override fun toString() = "$method $url"
}
