/*
 * Stands in for the ad-security SDK's CDN and metrics servers, which can't be had here. One
 * loopback HTTP server plays both: GET serves the file at the request path under a folder (404
 * when there is none), POST records the request body and answers 200. stubs/sdk-server holds the
 * files for the sample property id "sample-property". Point the SDK at it with the system
 * properties lorvemex.cdn.url and lorvemex.metrics.url set to url.
 */
package com.lorvemex.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The bodies of the POSTs received, in order. */
    val posts: MutableList<String> = CopyOnWriteArrayList()

    /** The base URL, ending in '/'. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod == "POST") {
            posts.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            exchange.sendResponseHeaders(200, -1)
            return
        }
        val file = File(root, exchange.requestURI.path)
        if (exchange.requestMethod != "GET" || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun stop() {
        server.stop(0)
    }
}
