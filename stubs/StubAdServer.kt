/*
 * STAND-IN, not the real ad server: a small GraphQL-over-HTTP server on 127.0.0.1 that answers
 * the library's three operations by name - RequestAd (the ad of a unit from ads.json, null for a
 * unit it doesn't have), Config (the config in ads.json) and SendEvent (kept in `events`, answered
 * "ok"). A request whose app key ads.json doesn't list is refused with HTTP 401 and "!auid".
 * It listens on the port that the app's adrop_service.json names.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubAdServer(private val dataFile: File, port: Int) {
    /** ads.json as read: "ads" by unit id, "config", and the "app_keys" it serves. */
    var data = JSONObject(dataFile.readText())

    /** Each event received: eventType, blurHash, adropAppId. */
    val events = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/graphql") { answer(it) }
        start()
    }

    fun reset() {
        data = JSONObject(dataFile.readText())
        events.clear()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) = exchange.use {
        val request = JSONObject(it.requestBody.readBytes().decodeToString())
        val variables = request.optJSONObject("variables") ?: JSONObject()
        val appKey = it.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val knownKeys = data.getJSONArray("app_keys").let { keys -> (0 until keys.length()).map(keys::getString) }
        val (status, body) = when {
            appKey !in knownKeys -> 401 to error("!auid")
            else -> when (request.optString("operationName")) {
                "RequestAd" -> 200 to result("requestAd", data.getJSONObject("ads").opt(variables.getJSONObject("input").optString("adType")))
                "Config" -> if (data.has("config")) 200 to result("config", data.get("config")) else 200 to error("no config")
                "SendEvent" -> {
                    val event = variables.getJSONObject("data")
                    events += JSONObject().put("eventType", event.getString("eventType"))
                        .put("blurHash", event.optString("blurHash")).put("adropAppId", event.getString("adropAppId"))
                    200 to result("sendEvent", JSONObject().put("result", "ok"))
                }
                else -> 400 to error("unknown operation")
            }
        }
        val bytes = body.toString().toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(status, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    private fun result(field: String, value: Any?) = JSONObject().put("data", JSONObject().put(field, value ?: JSONObject.NULL))

    private fun error(message: String) = JSONObject().put("errors", JSONArray().put(JSONObject().put("message", message)))

    companion object {
        /** Starts the stand-in on the port of example/assets/adrop_service.json, serving stubs/ads.json. */
        fun start(): StubAdServer {
            val url = JSONObject(File("example/assets/adrop_service.json").readText()).getString("server_url")
            return StubAdServer(File("stubs/ads.json"), URI(url).port)
        }
    }
}
