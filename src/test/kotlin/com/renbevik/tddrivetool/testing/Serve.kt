/*
 * Runs a test against a throwaway loopback HTTP server that answers requests under path with one
 * fixed body, and stops the server even when the test throws.
 */
package com.renbevik.tddrivetool.testing

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Serves [body] at [path] from a loopback server while [test] runs with its "host:port". */
fun serve(path: String, type: String, body: ByteArray, test: (String) -> Unit) {
    // Port 0 lets the system pick a free port, which is read back below.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext(path) { ex ->
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
    }
    server.start()
    try { test("127.0.0.1:${server.address.port}") } finally { server.stop(0) }
}
