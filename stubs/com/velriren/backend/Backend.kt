// Stands in for the SDK's own server (AppConfig.host), which can't be had here: a small HTTP server
// on 127.0.0.1 serving only the endpoints the SDK calls, each answer computed from the request and
// the server's own state. Point the SDK at it with the JVM property velriren.backend = Backend.url
// (Backend.start() sets it).
package com.velriren.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Routes of the server: path -> handler. Each area's routes file registers into it. */
class Routes {
    internal val handlers = ConcurrentHashMap<String, (Call) -> Reply>()

    fun on(path: String, handler: (Call) -> Reply) {
        handlers[path] = handler
    }
}

object Backend {
    /** The routes of each area, one routes file each. */
    private val areas: List<(Routes) -> Unit> = listOf(
        CoreRoutes::register,
        LoginRoutes::register,
        ChargeRoutes::register,
        InitRoutes::register,
        PushRoutes::register,
        SocialRoutes::register,
    )

    private var server: HttpServer? = null
    private var port = 0
    private val routes = Routes()

    /** Base URL of the running server, e.g. "http://127.0.0.1:41234". */
    @Volatile
    var url: String = ""
        private set

    /** Starts the server on a free port (once) and points the SDK at it. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        if (server == null) {
            areas.forEach { it(routes) }
            // A restarted server comes back at its address, as a real one does; the first start takes a free port.
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            s.createContext("/") { exchange -> serve(exchange) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            s.start()
            server = s
            port = s.address.port
            url = "http://127.0.0.1:$port"
        }
        System.setProperty("velriren.backend", url)
        return url
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("velriren.backend")
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val call = Wire.readCall(exchange)
            BackendState.record(call)
            val handler = routes.handlers[call.path]
            handler?.invoke(call) ?: Reply(404, "no such endpoint: ${call.path}")
        } catch (t: Throwable) {
            Reply(500, "server error: $t")
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}
