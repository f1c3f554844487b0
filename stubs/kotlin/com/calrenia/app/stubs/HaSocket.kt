// A test stand-in for Home Assistant with the Grow Diary integration, not the real server: one
// client's websocket (/api/websocket), its handshake, commands and subscriptions.
package com.calrenia.app.stubs

import com.calrenia.app.data.ApiException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Serves one websocket the way Home Assistant's websocket_api does. */
internal class HaSocket(private val ha: HaStandIn) : WebSocketListener() {
    private lateinit var socket: WebSocket
    @Volatile private var authenticated = false
    private var lastId = 0
    /** Subscription id to the function that ends it. */
    private val subscriptions = ConcurrentHashMap<Int, () -> Unit>()
    /** Held while a subscription opens, so none of its events goes out before its result. */
    private val sendLock = Any()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        ha.sockets += this
        send(JSONObject().put("type", "auth_required").put("ha_version", ha.haVersion))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = try { JSONObject(text) } catch (error: JSONException) {
            socket.close(1003, "Invalid JSON"); return
        }
        val type = message.optString("type")
        ha.received += type
        if (authenticated) command(message.optInt("id"), type, message) else authenticate(type, message)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        stop()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = stop()

    /** Ends every subscription of this socket and forgets it. */
    fun stop() {
        ha.sockets -= this
        subscriptions.values.forEach { it() }
        subscriptions.clear()
    }

    fun close() {
        socket.close(1001, "Home Assistant is stopping")
        stop()
    }

    private fun authenticate(type: String, message: JSONObject) {
        if (type == "auth" && ha.acceptsToken(message.optString("access_token"))) {
            authenticated = true
            send(JSONObject().put("type", "auth_ok").put("ha_version", ha.haVersion))
        } else {
            val reason = if (type == "auth") "Invalid access token or password" else "Auth message incorrectly formatted"
            send(JSONObject().put("type", "auth_invalid").put("message", reason))
            socket.close(1000, null)
        }
    }

    private fun command(id: Int, type: String, message: JSONObject) {
        if (id <= lastId) return fail(id, "id_reuse", "Identifier values have to increase.")
        lastId = id
        try {
            when {
                type == "ping" -> send(JSONObject().put("id", id).put("type", "pong"))
                type.startsWith("grow_diary/") -> diary(id, type.removePrefix("grow_diary/"), message)
                else -> core(id, type, message)
            }
        } catch (error: ApiException) {
            fail(id, error.code, error.message)
        } catch (error: JSONException) {
            fail(id, "invalid_format", error.message ?: "Message format incorrect.")
        }
    }

    private fun core(id: Int, type: String, message: JSONObject) {
        // Commands missing from this when, such as Home Assistant's supported_features, get an
        // unknown_command error here, where Home Assistant would answer them.
        when (type) {
            "auth/current_user" -> result(id, JSONObject().put("id", ha.userId).put("name", ha.displayName)
                .put("is_owner", ha.isAdmin).put("is_admin", ha.isAdmin))
            "get_config" -> result(id, JSONObject().put("version", ha.haVersion).put("state", "RUNNING")
                .put("time_zone", ha.timeZone).put("location_name", ha.locationName))
            "subscribe_entities" -> {
                val ids = message.optJSONArray("entity_ids")?.let { list -> List(list.length(), list::getString).toSet() }
                result(id, null)
                subscriptions[id] = ha.entities.subscribe(ids) { event(id, it) }
            }
            "call_service" -> {
                val target = message.optJSONObject("target")?.opt("entity_id") ?: message.optJSONObject("service_data")?.opt("entity_id")
                val ids = when (target) {
                    is String -> listOf(target)
                    is JSONArray -> List(target.length(), target::getString)
                    else -> emptyList()
                }
                val data = message.optJSONObject("service_data") ?: JSONObject()
                ha.entities.callService(message.getString("domain"), message.getString("service"), data, ids)
                // Home Assistant's context ids are ULIDs; this id is the first 26 hex characters
                // of a random token, so it has the same length but not the ULID's time prefix or
                // alphabet.
                result(id, JSONObject().put("context", JSONObject().put("id", ha.newToken().take(26))
                    .put("parent_id", JSONObject.NULL).put("user_id", ha.userId)))
            }
            "history/history_during_period" -> {
                val start = HaEntities.seconds(message.optString("start_time"))
                    ?: throw ApiException("invalid_start_time", "Invalid start_time")
                val end = if (message.has("end_time")) HaEntities.seconds(message.optString("end_time"))
                    ?: throw ApiException("invalid_end_time", "Invalid end_time") else HaEntities.now()
                val ids = message.getJSONArray("entity_ids").let { list -> List(list.length(), list::getString) }
                result(id, ha.entities.history(ids, start, end))
            }
            "unsubscribe_events" -> {
                val cancel = subscriptions.remove(message.optInt("subscription"))
                    ?: throw ApiException("not_found", "Subscription not found.")
                cancel()
                result(id, null)
            }
            "render_template" -> {
                // Home Assistant renders the template, adds the entities it listens to, and sends
                // a new event whenever the rendered result changes; here the raw template text
                // comes back as the result, once, and the subscription does nothing.
                val template = message.getString("template")
                result(id, null)
                subscriptions[id] = {}
                event(id, JSONObject().put("result", template))
            }
            "mobile_app/push_notification_channel" -> {
                val webhookId = message.getString("webhook_id")
                if (!ha.isRegistered(webhookId)) throw ApiException("not_found", "Webhook ID not found")
                synchronized(sendLock) {
                    subscriptions[id] = ha.openPushChannel(webhookId, message.optBoolean("support_confirm")) { event(id, it) }
                    result(id, null)
                }
            }
            "mobile_app/push_notification_confirm" -> {
                if (!ha.confirmPush(message.optString("webhook_id"), message.optString("confirm_id"))) {
                    throw ApiException("not_found", "Push notification channel not found")
                }
                result(id, null)
            }
            "manifest/get" -> {
                if (message.optString("integration") != "grow_diary" || ha.gateway == null) {
                    throw ApiException("not_found", "Integration not found")
                }
                result(id, JSONObject().put("domain", "grow_diary").put("name", "Grow Diary").put("version", ha.diaryVersion))
            }
            "auth/sign_path" -> result(id, JSONObject().put("path", ha.signPath(message.getString("path"), message.optLong("expires", 30))))
            else -> fail(id, "unknown_command", "Unknown command.")
        }
    }

    /** grow_diary/ commands go to the gateway standing in for the integration. */
    private fun diary(id: Int, command: String, message: JSONObject) {
        val gateway = ha.gateway ?: return fail(id, "unknown_command", "Unknown command.")
        if (!ha.isAdmin) return fail(id, "unauthorized", "Unauthorized")
        val data = message.optJSONObject("data") ?: JSONObject()
        ha.scope.launch {
            try {
                when (command) {
                    "subscribe" -> synchronized(sendLock) {
                        val job = ha.scope.launch(start = CoroutineStart.UNDISPATCHED) { gateway.changes.collect { event(id, it) } }
                        subscriptions[id] = { job.cancel() }
                        result(id, null)
                    }
                    "chat/stream" -> {
                        // Events sent before the result are held back until it has gone out.
                        val early = ArrayList<JSONObject>()
                        var open = false
                        val handle = gateway.stream(data) { event -> synchronized(early) { if (open) event(id, event) else early += event } }
                        subscriptions[id] = { ha.scope.launch { gateway.unsubscribe(handle) } }
                        synchronized(early) { result(id, null); open = true; early.forEach { event(id, it) } }
                    }
                    else -> result(id, gateway.call(command, data))
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: ApiException) {
                fail(id, error.code, error.message)
            } catch (error: Exception) {
                fail(id, "unknown_error", error.message ?: "Unknown error")
            }
        }
    }

    private fun result(id: Int, value: Any?) = send(
        JSONObject().put("id", id).put("type", "result").put("success", true)
            .put("result", if (value == null || value == Unit) JSONObject.NULL else value),
    )

    private fun fail(id: Int, code: String, message: String) = send(
        JSONObject().put("id", id).put("type", "result").put("success", false)
            .put("error", JSONObject().put("code", code).put("message", message)),
    )

    private fun event(id: Int, event: JSONObject) = send(JSONObject().put("id", id).put("type", "event").put("event", event))

    private fun send(frame: JSONObject) {
        synchronized(sendLock) { socket.send(frame.toString()) }
    }
}
