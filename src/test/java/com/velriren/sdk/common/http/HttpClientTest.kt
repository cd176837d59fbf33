package com.velriren.sdk.common.http

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.velriren.sdk.common.util.JsonUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpClientTest {
    /** What the server received, one line per request: "METHOD query body". */
    private val seen = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, which base reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /** Serves path with the statuses in order (the last one repeats) and body. */
    private fun serve(path: String, body: String, vararg statuses: Int) {
        server.createContext(path) { ex ->
            val n = synchronized(seen) {
                seen += "${ex.requestMethod} ${ex.requestURI.rawQuery} ${ex.requestBody.readBytes().decodeToString()}"
                seen.size
            }
            val bytes = body.toByteArray()
            // The n-th request gets statuses[n-1], capped at the last entry: with 503, 503, 200
            // the requests get 503, 503 and 200, and a fourth would also get 200.
            ex.sendResponseHeaders(statuses[minOf(n, statuses.size) - 1], bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun send(
        request: HttpRequest,
        shouldRetry: ((HttpError) -> Boolean)? = ::httpRetryCheckErrorStatus,
    ): Triple<HttpError?, HttpResponse?, Thread> {
        val done = CountDownLatch(1)
        var result: Triple<HttpError?, HttpResponse?, Thread>? = null
        // Records the thread the callback ran on, so a test can check it was not the caller's.
        val callback = { e: HttpError?, r: HttpResponse? -> result = Triple(e, r, Thread.currentThread()); done.countDown() }
        // A null shouldRetry selects the overload that has none.
        if (shouldRetry == null) HttpClient.send(request, callback) else HttpClient.send(request, callback, shouldRetry)
        // Fails the test instead of hanging when no answer comes within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result!!
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun retryableStatuses() {
        // A missing status (NO_STATUS) and 503 count as retryable; 404 does not.
        assertTrue(httpRetryCheckErrorStatus(HttpError(HttpError.NO_STATUS, "no answer")))
        assertTrue(httpRetryCheckErrorStatus(HttpError(503, "unavailable")))
        assertFalse(httpRetryCheckErrorStatus(HttpError(404, "not found")))
    }

    @Test
    fun serverErrorsAreRetriedAsAskedThenJsonIsParsed() {
        serve("/t", """{"ret":1,"content":{"time":"42"}}""", 503, 503, 200)
        // The count 2 allows two retries, so 503, 503, 200 means three GETs, the last one
        // succeeding; x's value is URL-encoded after a=1, braces as %7B and %7D and the space as
        // +.
        val (error, response, thread) = send(HttpRequest("GET", "$base/t?a=1", 2).addParams(mapOf("x" to "{y z}")))
        assertNull(error)
        assertEquals("42", JsonUtils.getString(JsonUtils.getObject(response!!.json.value!!, "content")!!, "time"))
        assertEquals(List(3) { "GET a=1&x=%7By+z%7D " }, seen)
        assertNotEquals(Thread.currentThread(), thread)
    }

    @Test
    fun retriesStopAtTheRequestsCount() {
        serve("/t", "busy", 500)
        val (error, response, _) = send(HttpRequest("GET", "$base/t", 1))
        assertEquals(500, error!!.status)
        assertEquals("busy", response!!.body())
        // A body that is not JSON leaves json null, while body() still returns the text.
        assertNull(response.json.value)
        // A count of 1 means one retry, so two requests reach the server.
        assertEquals(2, seen.size)
        // Without a shouldRetry nothing is sent again, whatever the request's count.
        assertEquals(500, send(HttpRequest("GET", "$base/t", 3), null).first!!.status)
        assertEquals(3, seen.size)
    }

    @Test
    fun clientErrorIsNotRetriedAndFormGoesInTheBody() {
        serve("/t", "{}", 404)
        val (error, _, _) = send(HttpRequest("POST", "$base/t", 3).addParams(mapOf("a" to 1, "b" to "x y")))
        assertEquals(404, error!!.status)
        // The POST sends the form in the body with no query, the space as +; the 404 is sent once
        // even though the count is 3.
        assertEquals(listOf("POST null a=1&b=x+y"), seen)
    }
}
