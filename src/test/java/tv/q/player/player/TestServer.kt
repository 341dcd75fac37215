/*
 * Gives tests a throwaway HTTP server on a free loopback port, built on the JDK's
 * com.sun.net.httpserver. Each request's path is logged before the answer runs. Exceptions from
 * the answer are swallowed and the exchange is closed in every case, so a failing handler shows up
 * as a cut response rather than a crash. reply writes a complete response in one call.
 */
package tv.q.player.player

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A server on 127.0.0.1 that answers every request with [answer]; [paths] lists what it was asked. */
class TestServer(private val answer: (HttpExchange) -> Unit) : AutoCloseable {
    /**
     * Appended under its own lock from the server's handler thread, and tests read it once their
     * requests have finished.
     */
    val paths = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, and base reads back the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(paths) { paths += exchange.requestURI.path }
            try { answer(exchange) } catch (_: Exception) { } finally { exchange.close() }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String = "video/mp2t") {
            exchange.responseHeaders.add("Content-Type", type)
            // -1 tells the server there is no body; otherwise the exact length is sent rather than
            // a chunked body.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.write(body)
        }
    }
}
