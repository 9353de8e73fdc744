/*
 * Serves a 14-byte attachment and a slow stream of about five seconds, plus waitFor, which tests
 * use to poll while the main looper keeps running.
 */
package com.zenmevio.adblocker

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A local HTTP server on a free port of 127.0.0.1 for the download tests. */
class DownloadServer : AutoCloseable {
    /**
     * Port 0 asks the system for any free port; url reads the chosen one back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val body = "hello download".toByteArray()
    @Volatile var slowStarted = false

    init {
        server.createContext("/file") { exchange ->
            exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"report.txt\"")
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            // A HEAD reply carries the headers and, with length -1, no body.
            if (exchange.requestMethod == "HEAD") exchange.sendResponseHeaders(200, -1)
            else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        // Sends a chunk every 50 ms, for a few seconds at most.
        server.createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            // Volatile so the test thread sees the flag this server thread sets.
            slowStarted = true
            // A client that disconnects makes the writes fail; runCatching ends the handler
            // quietly.
            runCatching {
                exchange.responseBody.use { out ->
                    repeat(100) {
                        out.write(ByteArray(1024))
                        out.flush()
                        Thread.sleep(50)
                    }
                }
            }
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Polls, idling the main looper, until the condition holds or 10 s pass. */
fun waitFor(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < deadline) {
        idle()
        Thread.sleep(20)
    }
    // Checked once more after the deadline, so a condition met on the last poll still counts.
    return condition()
}
