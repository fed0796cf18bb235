// Stand-in for the exchange's server, on 127.0.0.1: answers the auction POSTs from what each request
// says and keeps the analytics events POSTed to it.
package exchange

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The exchange bids what [bids] says for a placement id; a placement without a bid gets none. */
class ExchangeServer(private val bids: Map<Int, Double>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val events = CopyOnWriteArrayList<JSONObject>()
    val auctionUrl get() = "http://127.0.0.1:${server.address.port}/auction"
    val eventsUrl get() = "http://127.0.0.1:${server.address.port}/events"

    init {
        server.createContext("/auction") { exchange -> respond(exchange, auction(JSONObject(read(exchange)))) }
        server.createContext("/events") { exchange ->
            events.add(JSONObject(read(exchange)))
            respond(exchange, JSONObject())
        }
        server.start()
    }

    fun eventsNamed(name: String) = events.filter { it.getString("name") == name }

    /** The highest of the exchange's bid and the programmatic bids wins, unless the waterfall's price is as high. */
    private fun auction(request: JSONObject): JSONObject {
        val placementId = request.getInt("placement_id")
        val exchangeBid = bids[placementId]
        val tokens = request.getJSONArray("programmatic")
        val programmatic = (0 until tokens.length()).map { tokens.getJSONObject(it) }
            .maxByOrNull { it.getString("token").toDouble() }
        val programmaticBid = programmatic?.getString("token")?.toDouble()
        if (exchangeBid == null && programmaticBid == null) return JSONObject().put("type", "no_fill")
        val waterfallPrice = request.optJSONObject("waterfall_winner")?.getDouble("price") ?: 0.0
        return when {
            waterfallPrice >= maxOf(exchangeBid ?: 0.0, programmaticBid ?: 0.0) -> JSONObject().put("type", "tmn_fill")
            programmatic != null && programmaticBid!! > (exchangeBid ?: 0.0) -> JSONObject()
                .put("type", "programmatic")
                .put("network", programmatic.getString("network"))
                .put("instance_id", programmatic.getString("instance_id"))
                .put("price", programmaticBid)
                .put("markup", "<html>${programmatic.getString("network")} ad</html>")
            else -> JSONObject()
                .put("type", "exchange")
                .put("price", exchangeBid)
                .put("markup", "<html>exchange ad for placement $placementId</html>")
        }
    }

    private fun read(exchange: HttpExchange) = exchange.requestBody.bufferedReader().use { it.readText() }

    private fun respond(exchange: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
