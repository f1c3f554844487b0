// A test stand-in for Home Assistant with the Grow Diary integration, not the real server: it serves
// on 127.0.0.1 the HTTP and websocket calls the app's client code makes, so that code runs in tests.
package com.calrenia.app.stubs

import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Gateway
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Home Assistant with the Grow Diary integration, for tests. [statesJson] is a JSON array of
 * state objects (the shape of `GET /api/states`); `grow_diary/` commands and the diary's media
 * routes go to [gateway] (null: the integration is not installed).
 */
class HaStandIn(statesJson: String = "[]", val gateway: Gateway? = null) : Closeable {
    var userName = "grower"
    var password = "grow-secret"
    var displayName = "Grower"
    val userId = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
    var isAdmin = true
    /** The TOTP code the login flow asks for; null turns the second factor off. */
    var totpCode: String? = null
    /** A long-lived access token, accepted like any access token. */
    var longLivedToken: String? = null
    var accessTokenSeconds = 1800L
    var haVersion = "2025.6.0"
    var diaryVersion = "3.3.14"
    var timeZone = "Europe/Berlin"
    var locationName = "Home"
    /** The text of `/local/calrenia-custom.json`; null answers 404. */
    var customJson: String? = DEFAULT_CUSTOM_JSON

    val entities = HaEntities(statesJson)
    /** Refresh tokens revoked through `/auth/revoke`. */
    val revokedTokens: List<String> get() = synchronized(revoked) { revoked.toList() }
    /** The type of every websocket message received, in order. */
    val requests: List<String> get() = synchronized(received) { received.toList() }
    /** Bodies of `POST /api/mobile_app/registrations`, each with the webhook_id it got. */
    val registrations: List<JSONObject> get() = synchronized(registered) { registered.toList() }

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val sockets = CopyOnWriteArrayList<HaSocket>()
    internal val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val revoked: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val registered: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    private class Flow(val clientId: String, var step: String)
    private class Channel(val webhookId: String, val confirm: Boolean, val send: (JSONObject) -> Unit)

    private val lock = Any()
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val flows = HashMap<String, Flow>()
    private val codes = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val accessTokens = HashMap<String, Pair<String, Long>>()
    private val signatures = HashMap<String, Pair<String, Long>>()
    private val channels = CopyOnWriteArrayList<Channel>()
    private val unconfirmed = Collections.synchronizedSet(HashSet<String>())
    private val media = Collections.synchronizedMap(HashMap<String, ByteArray>())

    /** `http://127.0.0.1:<port>`, without a trailing slash; valid after [start]. */
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): HaStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() {
        sockets.forEach { it.close() }
        scope.cancel()
        server.shutdown()
    }

    /** The REST state object of [entityId], or null. */
    fun state(entityId: String): JSONObject? = entities.stateObject(entityId)

    /** Changes (or adds) an entity and sends the change to subscribers; null attributes keep them. */
    fun setState(entityId: String, state: String, attributes: JSONObject? = null) = entities.write(entityId, state, attributes)

    /** Sends a notification to every open push channel; returns how many got it. */
    fun pushNotification(notification: JSONObject): Int {
        for (channel in channels) {
            val event = JSONObject(notification.toString())
            if (channel.confirm) event.put("hass_confirm_id", newToken().also { unconfirmed += "${channel.webhookId}/$it" })
            channel.send(event)
        }
        return channels.size
    }

    /** Makes every access token from the login flow expire now (refresh tokens stay valid). */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.clear() }

    /**
     * Every access token, authSig signature, refresh token, authorization code and webhook id made
     * here is a random hex string; Home Assistant issues access tokens and authSig values as
     * signed JWTs, so a client that decodes them finds a token here that is not one.
     */
    internal fun newToken(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    internal fun acceptsToken(token: String): Boolean = synchronized(lock) {
        if (token.isNotEmpty() && token == longLivedToken) return true
        val (refresh, expiresAt) = accessTokens[token] ?: return false
        refresh in refreshTokens && expiresAt > System.currentTimeMillis()
    }

    internal fun isRegistered(webhookId: String) = registrations.any { it.optString("webhook_id") == webhookId }

    internal fun openPushChannel(webhookId: String, confirm: Boolean, send: (JSONObject) -> Unit): () -> Unit {
        val channel = Channel(webhookId, confirm, send)
        channels += channel
        return { channels -= channel }
    }

    internal fun confirmPush(webhookId: String, confirmId: String) = unconfirmed.remove("$webhookId/$confirmId")

    /** Signs [path] for [expires] seconds, as `auth/sign_path` does. */
    internal fun signPath(path: String, expires: Long): String {
        val signature = newToken()
        synchronized(lock) { signatures[signature] = normalPath(path) to System.currentTimeMillis() + expires * 1000 }
        return path + (if ('?' in path) "&" else "?") + "authSig=" + signature
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return text(400, "Bad request")
        val path = url.encodedPath
        val post = request.method == "POST"
        return try {
            when {
                path == "/api/websocket" -> MockResponse().withWebSocketUpgrade(HaSocket(this))
                post && path == "/auth/login_flow" -> startFlow(JSONObject(request.body.readUtf8()))
                post && path.startsWith("/auth/login_flow/") -> flowStep(path.substringAfterLast('/'), JSONObject(request.body.readUtf8()))
                post && path == "/auth/token" -> token(form(request))
                post && path == "/auth/revoke" -> revoke(form(request))
                path == "/local/calrenia-custom.json" -> customJson?.let { json(200, it) } ?: text(404, "404: Not Found")
                !path.startsWith("/api/") -> text(404, "404: Not Found")
                !authorized(request, url) -> text(401, "401: Unauthorized")
                else -> api(request, url)
            }
        } catch (error: JSONException) {
            json(400, JSONObject().put("message", "Invalid JSON.").toString())
        }
    }

    private fun authorized(request: RecordedRequest, url: HttpUrl): Boolean {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (bearer != null && acceptsToken(bearer)) return true
        val signature = url.queryParameter("authSig") ?: return false
        val unsigned = url.newBuilder().removeAllQueryParameters("authSig").build()
        val (path, expiresAt) = synchronized(lock) { signatures[signature] } ?: return false
        return request.method == "GET" && expiresAt > System.currentTimeMillis() && path == pathOf(unsigned)
    }

    private fun api(request: RecordedRequest, url: HttpUrl): MockResponse {
        val segments = url.pathSegments
        val get = request.method == "GET"
        return when {
            get && segments == listOf("api", "states") -> json(200, entities.allStates().toString())
            get && segments.size == 3 && segments[1] == "states" ->
                entities.stateObject(segments[2])?.let { json(200, it.toString()) }
                    ?: json(404, JSONObject().put("message", "Entity not found.").toString())
            request.method == "POST" && url.encodedPath == "/api/mobile_app/registrations" -> register(JSONObject(request.body.readUtf8()))
            // Home Assistant serves the camera's real picture and also lets a token query
            // parameter (the camera's access_token attribute) through; here the picture is
            // generated from the entity id, and such a request gets 401 because only a bearer
            // token or an authSig passes the check in route.
            get && segments.size == 3 && segments[1] == "camera_proxy" && entities.stateObject(segments[2]) != null && segments[2].startsWith("camera.") ->
                MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg").setHeader("Date", httpDate()).setBody(okio.Buffer().write(jpeg(segments[2])))
            gateway != null && segments.take(3) == listOf("api", "grow_diary", "media") -> diaryMedia(request, url, gateway)
            else -> text(404, "404: Not Found")
        }
    }

    private fun startFlow(body: JSONObject): MockResponse {
        val clientId = body.optString("client_id")
        val redirect = body.optString("redirect_uri").toHttpUrlOrNull()
        val handler = body.optJSONArray("handler")
        if (handler?.optString(0) != "homeassistant") return json(404, JSONObject().put("message", "Invalid handler specified").toString())
        if (redirect == null || clientId.toHttpUrlOrNull()?.host != redirect.host) {
            return json(400, JSONObject().put("message", "invalid client id or redirect uri").toString())
        }
        val flowId = newToken().take(32)
        synchronized(lock) { flows[flowId] = Flow(clientId, "init") }
        return json(200, form(flowId, "init", "username", "password").toString())
    }

    private fun flowStep(flowId: String, body: JSONObject): MockResponse = synchronized(lock) {
        val flow = flows[flowId] ?: return json(404, JSONObject().put("message", "Invalid flow specified").toString())
        if (body.optString("client_id") != flow.clientId) return json(400, JSONObject().put("message", "Invalid client id").toString())
        val reply = when (flow.step) {
            "init" -> when {
                body.optString("username") != userName || body.optString("password") != password ->
                    form(flowId, "init", "username", "password").put("errors", JSONObject().put("base", "invalid_auth"))
                totpCode != null -> { flow.step = "mfa"; form(flowId, "mfa", "code") }
                else -> entry(flowId, flow)
            }
            else -> if (body.optString("code") == totpCode) entry(flowId, flow)
                else form(flowId, "mfa", "code").put("errors", JSONObject().put("base", "invalid_code"))
        }
        json(200, reply.toString())
    }

    private fun form(flowId: String, step: String, vararg fields: String): JSONObject = JSONObject()
        .put("type", "form").put("flow_id", flowId).put("handler", JSONArray().put("homeassistant").put(JSONObject.NULL))
        .put("step_id", step).put("errors", JSONObject())
        .put("data_schema", JSONArray(fields.map { JSONObject().put("type", "string").put("name", it).put("required", true) }))

    /** Ends the flow with an authorization code for its client. */
    private fun entry(flowId: String, flow: Flow): JSONObject {
        flows.remove(flowId)
        val code = newToken().take(32)
        codes[code] = flow.clientId
        return JSONObject().put("type", "create_entry").put("flow_id", flowId)
            .put("handler", JSONArray().put("homeassistant").put(JSONObject.NULL)).put("result", code)
    }

    private fun token(form: Map<String, String>): MockResponse = synchronized(lock) {
        val clientId = form["client_id"].orEmpty()
        val refresh = when (form["grant_type"]) {
            "authorization_code" -> {
                if (codes.remove(form["code"].orEmpty()) != clientId) return oauthError("invalid_request", "Invalid code")
                newToken().also { refreshTokens[it] = clientId }
            }
            "refresh_token" -> form["refresh_token"].orEmpty().takeIf { refreshTokens[it] != null }
                ?.also { if (refreshTokens[it] != clientId) return oauthError("invalid_request", "Invalid client id") }
                ?: return oauthError("invalid_grant", null)
            else -> return oauthError("unsupported_grant_type", null)
        }
        val access = newToken()
        accessTokens[access] = refresh to System.currentTimeMillis() + accessTokenSeconds * 1000
        val body = JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", accessTokenSeconds)
        if (form["grant_type"] == "authorization_code") body.put("refresh_token", refresh).put("ha_auth_provider", "homeassistant")
        json(200, body.toString())
    }

    private fun revoke(form: Map<String, String>): MockResponse = synchronized(lock) {
        val token = form["token"].orEmpty()
        if (refreshTokens.remove(token) != null) {
            revoked += token
            accessTokens.values.removeAll { it.first == token }
        }
        text(200, "")
    }

    private fun register(body: JSONObject): MockResponse {
        val missing = listOf("app_id", "app_name", "app_version", "device_name", "manufacturer", "model", "os_name")
            .filter { body.optString(it).isBlank() }
        if (missing.isNotEmpty()) return json(400, JSONObject().put("message", "Message format incorrect: missing $missing").toString())
        val webhookId = newToken()
        registered += JSONObject(body.toString()).put("webhook_id", webhookId)
        // Home Assistant returns a generated secret when the registration body sets
        // supports_encryption; here secret is always null, whatever the body asks.
        return json(201, JSONObject().put("webhook_id", webhookId).put("cloudhook_url", JSONObject.NULL)
            .put("remote_ui_url", JSONObject.NULL).put("secret", JSONObject.NULL).toString())
    }

    /** Uploads go to the gateway, which owns the diary; their bytes are kept for download. */
    private fun diaryMedia(request: RecordedRequest, url: HttpUrl, gateway: Gateway): MockResponse {
        val name = url.pathSegments.getOrElse(3) { "" }
        if (request.method == "GET" && url.pathSegments.size == 4) {
            val bytes = media[name] ?: gateway.mediaBytes(name) ?: return text(404, "404: Not Found")
            return MockResponse().setResponseCode(200).setHeader("Date", httpDate())
                .setHeader("Content-Type", "application/octet-stream").setBody(okio.Buffer().write(bytes))
        }
        if (request.method != "POST" || (name != "upload" && name != "chat-upload")) return text(404, "404: Not Found")
        val bytes = request.body.readByteArray()
        val fileName = URLDecoder.decode(request.getHeader("X-File-Name").orEmpty(), "UTF-8").ifBlank { "upload" }
        val mime = request.getHeader("Content-Type")?.substringBefore(';')?.trim().orEmpty().ifBlank { "application/octet-stream" }
        return try {
            val attachment = runBlocking {
                gateway.upload(bytes, fileName, mime, url.queryParameter("event_id"), url.queryParameter("subject_id"))
            }
            media[attachment.optString("id")] = bytes
            json(200, attachment.toString())
        } catch (error: ApiException) {
            val status = when (error.code) { "not_found" -> 404; "too_large" -> 413; else -> 400 }
            json(status, JSONObject().put("code", error.code).put("message", error.message).toString())
        }
    }

    private fun oauthError(error: String, description: String?): MockResponse {
        val body = JSONObject().put("error", error)
        if (description != null) body.put("error_description", description)
        return json(400, body.toString())
    }

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun json(status: Int, body: String) = text(status, body).setHeader("Content-Type", "application/json")

    private fun text(status: Int, body: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/plain; charset=utf-8").setHeader("Date", httpDate()).setBody(body)

    private fun httpDate(): String = HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC))

    private fun pathOf(url: HttpUrl) = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")

    private fun normalPath(path: String) = pathOf("http://127.0.0.1$path".toHttpUrl())

    /** A small one-colour JPEG whose colour follows the camera's id. */
    private fun jpeg(cameraId: String): ByteArray {
        val image = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)
        val rgb = cameraId.hashCode() and 0xFFFFFF
        for (x in 0 until 32) for (y in 0 until 24) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    companion object {
        private val HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        const val DEFAULT_CUSTOM_JSON = """{"indicators":[{"entity":"switch.dht_room_and_smoke_secondary_smoke_detector_power","name":"Smoke detector","icon":"smoke","alert_state":"off","ok_text":"ARMED","alert_text":"OFF"}]}"""
    }
}
