/*
 * Stand-in for the DRM licence server and the device provisioning server: a small JDK HTTP server
 * on 127.0.0.1 at a free port. POST /license answers "<durationSec>:" followed by the key request,
 * or 403 without an X-AxDRM-Message header; POST /provision answers "certificate:" followed by the
 * signedRequest of its query. It keeps what each request carried.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class DrmServer(private val licenceDurationSec: Long) : AutoCloseable {

    class Request(val pathAndQuery: String, val message: String?, val body: ByteArray)

    val requests: MutableList<Request> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val licenseUrl = "http://127.0.0.1:${server.address.port}/license"

    val provisioningUrl = "http://127.0.0.1:${server.address.port}/provision?device=stub"

    init {
        server.createContext("/license") { exchange ->
            val request = record(exchange)
            if (request.message.isNullOrBlank()) {
                exchange.sendResponseHeaders(403, -1)
            } else {
                answer(exchange, "$licenceDurationSec:".toByteArray() + request.body)
            }
        }
        server.createContext("/provision") { exchange ->
            record(exchange)
            val signedRequest = exchange.requestURI.rawQuery.substringAfter("signedRequest=")
            answer(exchange, "certificate:$signedRequest".toByteArray())
        }
        server.start()
    }

    private fun record(exchange: HttpExchange): Request = Request(
        exchange.requestURI.toString(),
        exchange.requestHeaders.getFirst("X-AxDRM-Message"),
        exchange.requestBody.readBytes()
    ).also { requests.add(it) }

    private fun answer(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
