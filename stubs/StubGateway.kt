// Stand-in for the ad gateway, a server this project can't have: a loopback HTTP server (JDK's
// com.sun.net.httpserver) that answers the SDK's protobuf requests from the inventory and the session
// configuration that it is started with, and records the initialization requests and diagnostic events.
package stubs

import com.google.protobuf.MessageLite
import com.sun.net.httpserver.HttpServer
import gatewayprotocol.v1.GatewayOuterClass.DiagnosticEvent
import gatewayprotocol.v1.GatewayOuterClass.InitializationResponse
import gatewayprotocol.v1.GatewayOuterClass.LoadRequest
import gatewayprotocol.v1.InitializationRequestOuterClass.InitializationRequest
import gatewayprotocol.v1.loadResponse
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves each placement of [inventory] with its ad content and time to live in milliseconds; any other
 * placement gets no ad.
 */
class StubGateway(
    private val inventory: Map<String, Pair<String, Int>>,
    private val configuration: InitializationResponse = InitializationResponse.getDefaultInstance(),
) : AutoCloseable {
    val initializationRequests = CopyOnWriteArrayList<InitializationRequest>()
    val diagnosticEvents = CopyOnWriteArrayList<DiagnosticEvent>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("initialize") { body ->
            initializationRequests += InitializationRequest.parseFrom(body)
            configuration
        }
        route("load") { body ->
            val request = LoadRequest.parseFrom(body)
            loadResponse {
                inventory[request.placementId]?.let { (ad, timeToLive) ->
                    content = ad
                    ttlMs = timeToLive
                }
            }
        }
        route("diagnostic") { body ->
            DiagnosticEvent.parseFrom(body).also { diagnosticEvents += it }
        }
        server.start()
    }

    private fun route(path: String, answer: (ByteArray) -> MessageLite) {
        server.createContext("/$path") { exchange ->
            val response = answer(exchange.requestBody.readBytes()).toByteArray()
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(response) }
        }
    }

    override fun close() = server.stop(0)
}
