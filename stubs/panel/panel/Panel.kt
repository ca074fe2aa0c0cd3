// Stand-in for the panel server the app talks to: the control file with the mirror list, the
// guest, user and client endpoints of its HTTP API, and the subscription profile built from its
// nodes. Serves 127.0.0.1 only; state lives in memory, loaded from the JSON a run gives it.
// "{self}" in the state stands for this server's own address; a mirror written "b64:…" is sent
// Base64-encoded.
package panel

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

class Panel {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    lateinit var state: JsonObject
        private set

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    /** Replaces the state with the JSON in [file]. */
    fun load(file: File = File("stubs/panel/panel.json")) = apply { state = JsonParser.parseString(file.readText()).asJsonObject }

    fun user(auth: String): JsonObject? = state["users"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["auth"].asString == auth }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val api = if (path.startsWith("/api/v1/")) path.removePrefix("/api/v1/") else ""
        val (code, response) = synchronized(this) {
            val user = user(exchange.requestHeaders.getFirst("Authorization") ?: "")
            when {
                path == state["control_path"].asString -> 200 to JsonObject().apply { add("api", mirrors()) }.toString()
                api == "guest/comm/config" -> ok(JsonObject().apply { add("app_url", state["app_url"]) })
                api == "guest/comm/control" -> ok(state["control"])
                api == "client/subscribe" -> subscribe(query)
                api.startsWith("user/") && user == null -> 403 to """{"message":"未登录或登陆已过期"}"""
                api == "user/getSubscribe" -> ok(subscription(user!!))
                api == "user/notice/fetch" -> ok(state["notices"])
                api == "user/getQuickLoginUrl" -> ok(JsonPrimitive("{self}/#/login?redirect=" + body["redirect"].asString))
                api == "user/update" -> {
                    body.entrySet().filter { it.key.startsWith("remind_") }.forEach { user!!.add(it.key, it.value) }
                    ok(JsonPrimitive(true))
                }
                api == "user/changePassword" -> if (body["old_password"]?.asString != user!!["password"].asString) {
                    422 to """{"message":"旧密码有误","errors":{"old_password":["旧密码有误"]}}"""
                } else {
                    user.add("password", body["new_password"])
                    ok(JsonPrimitive(true))
                }
                api == "user/app/version" -> ok(state["version"])
                else -> 404 to """{"message":"Not Found"}"""
            }
        }
        val bytes = response.replace("{self}", url).toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun ok(data: JsonElement?) = 200 to JsonObject().apply { add("data", data) }.toString()

    private fun mirrors() = JsonArray().apply {
        state["mirrors"].asJsonArray.map { it.asString.replace("{self}", url) }.forEach {
            add(if (it.startsWith("b64:")) Base64.getEncoder().encodeToString(it.removePrefix("b64:").toByteArray()) else it)
        }
    }

    private fun subscription(user: JsonObject) = JsonObject().apply {
        listOf("plan_id", "token", "expired_at", "u", "d", "transfer_enable").forEach { add(it, user[it]) }
        addProperty("subscribe_url", "{self}/api/v1/client/subscribe?token=" + user["token"].asString)
    }

    /** The engine's profile for the token's user, in the format asked for by flag=clash. */
    private fun subscribe(query: Map<String, String>): Pair<Int, String> {
        val known = state["users"].asJsonArray.any { it.asJsonObject["token"].asString == query["token"] }
        if (!known || query["flag"] != "clash") return 403 to """{"message":"token is error"}"""
        val nodes = state["nodes"].asJsonArray.map { it.asJsonObject }
        val names = nodes.map { it["name"].asString }
        return 200 to Yaml().dump(mapOf(
            "mode" to "rule",
            "proxies" to nodes.map { node -> node.entrySet().associate { it.key to it.value.asString } },
            "proxy-groups" to listOf(
                mapOf("name" to "节点选择", "type" to "select", "proxies" to listOf("自动选择") + names),
                mapOf("name" to "自动选择", "type" to "url-test", "proxies" to names)
            )
        ))
    }
}
