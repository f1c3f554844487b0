package com.calrenia.app.data

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DemoGateway(
    private val callbackDispatcher: CoroutineDispatcher,
    private val scope: CoroutineScope,
) : Gateway {
    private val lock = Any()
    private val sequence = AtomicInteger()
    private val photos = LinkedHashMap<String, JSONObject>()
    private val conversations = LinkedHashMap<String, JSONObject>()
    private val messages = LinkedHashMap<String, MutableList<JSONObject>>()
    private val changesets = LinkedHashMap<String, JSONObject>()
    private val candidates = LinkedHashMap<String, JSONObject>()
    private val streams = mutableMapOf<Int, Job>()
    private val activeTurns = mutableMapOf<String, Int>()
    private val callbacks = mutableMapOf<Int, (JSONObject) -> Unit>()
    private var reasoningEffort: String = "auto"

    override suspend fun stream(data: JSONObject, onEvent: (JSONObject) -> Unit): Int {
        val text = required(data, "text")
        // Checked before a handle is taken, so rejected input uses no handle.
        if (text.length > 12000) {
            throw ApiException("invalid_input", "Keep messages under 12,000 characters.")
        }
        val handle = sequence.incrementAndGet()

        lateinit var conversationId: String
        lateinit var assistant: JSONObject
        // Every check and mutation of the shared maps happens under one lock, so two sends to the
        // same conversation cannot both pass the busy check.
        synchronized(lock) {
            val requested = data.optString("conversation_id")
            // A missing or blank conversation_id starts a new conversation with a fresh id.
            conversationId = requested.ifBlank { id() }
            // Only one running turn per conversation; activeTurns is cleared only when the reply
            // finishes.
            if (conversationId in activeTurns) {
                throw ApiException("busy", "A reply is already running. Please wait or cancel it.")
            }
            val conversation = conversations.getOrPut(conversationId) {
                obj(
                    "id" to conversationId,
                    "title" to text.take(44),
                    "origin" to "user",
                    "started_ts" to getNow(),
                    "scope_subject_id" to data.optString("subject_id"),
                )
            }
            // A missing origin counts as "user".
            if (conversation.optString("origin", "user") != "user") {
                throw ApiException("invalid_state", "Background conversations are read only.")
            }

            // optLong yields 0 when the field is absent, so only a positive timestamp blocks
            // sending.
            if (conversation.optLong("archived_ts") > 0L) {
                throw ApiException("archived", "Restore this conversation before sending a message.")
            }

            val list = messages.getOrPut(conversationId) { mutableListOf() }
            val attachmentIds = data.optJSONArray("attachment_ids") ?: JSONArray()
            if (attachmentIds.length() > 20) {
                throw ApiException("invalid_input", "Attach up to 20 files to a message.")
            }
            val pictures = (0 until attachmentIds.length()).map { position ->
                find(photos, attachmentIds.getString(position))
            }

            list += obj(
                "id" to id(),
                "role" to "user",
                "content" to text,
                "ts" to getNow(),
                "attachments" to array(pictures),
            )
            assistant = obj(
                "id" to id(),
                "role" to "assistant",
                "content" to "",
                "ts" to getNow(),
                "turn_status" to "running",
                "context_package" to obj("effort" to if (reasoningEffort == "auto") "low" else reasoningEffort),
            )
            list += assistant
            conversation.put("running", true).put("last_message_ts", getNow()).put("message_count", list.size)
            activeTurns[conversationId] = handle
            touch("conversations")
        }

        // Started lazily so the job and its callback are registered below before any event runs;
        // an eager start could emit before callbacks[handle] exists and those events would be
        // dropped.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Delivers an event to the registered callback on the callback dispatcher; callback failures are ignored.
            suspend fun emit(handle: Int, event: JSONObject) {
                // The callback is looked up on every emit, so events after its removal at the end
                // are silently dropped.
                val callback = synchronized(lock) { callbacks[handle] }
                if (callback != null) {
                    // A throwing callback is swallowed, so the turn still completes and clears its
                    // state.
                    withContext(callbackDispatcher) { runCatching { callback(event) } }
                }
            }

            // Two started events are sent; only the second carries the assistant message_id.
            emit(handle, obj("type" to "started", "conversation_id" to conversationId))
            emit(
                handle,
                obj(
                    "type" to "started",
                    "conversation_id" to conversationId,
                    "message_id" to assistant.getString("id"),
                ),
            )
            // The effort is always set as a string, so this event is always sent.
            assistant.getJSONObject("context_package").takeUnless { it.isNull("effort") }?.let { effort ->
                emit(
                    handle,
                    obj(
                        "type" to "effort",
                        "level" to effort.getString("effort"),
                        "reason" to "Offline demonstration",
                    ),
                )
            }
            emit(handle, obj("type" to "tool", "id" to "demo-check", "name" to "read_garden_overview", "status" to "running"))
            delay(450)
            emit(handle, obj("type" to "tool", "id" to "demo-check", "name" to "read_garden_overview", "status" to "complete", "ok" to true))

            val lowered = text.lowercase(Locale.ROOT)
            // Plain substring match on lowercased text, so "dimmer" or "dimension" also trigger a
            // proposal.
            val proposal = if ("propos" in lowered || "dim" in lowered) {
                synchronized(lock) {
                    // The stored candidate is copied and "reads" is removed from the copy only,
                    // leaving the stored entry intact.
                    candidates["assistant-night-dim"]?.let { candidate ->
                        copy(candidate).also { it.remove("reads") }
                    }
                }
            } else {
                null
            }
            if (proposal != null) {
                val proposalCall = obj(
                    "id" to "demo-propose",
                    "name" to "propose_config_change",
                    "status" to "complete",
                    "ok" to true,
                    "result" to obj(
                        "candidate" to proposal,
                        "review_url" to "/app/local_riti_sync",
                    ),
                )
                // The running event omits the result; only the second event carries it.
                emit(handle, copy(proposalCall).put("type", "tool").put("status", "running").apply { remove("result") })
                delay(450)
                emit(handle, copy(proposalCall).put("type", "tool"))
                synchronized(lock) { assistant.put("tool_calls", JSONArray().put(proposalCall)) }
            }

            var reply = if (proposal != null) {
                "I have prepared a configuration proposal: " + proposal.getString("message") +
                    ". It changes " + proposal.getJSONArray("files").length() +
                    " file. Apply it below to start a trial; it keeps itself when Home Assistant stays healthy."
            } else {
                "Your demo garden is doing well: 24.6 \u00b0C, 62% humidity and 1.08 kPa VPD in the Garden room. " +
                    "Aurora's latest note records healthy, upright leaves after watering.\n\nCheck the pot's weight before watering again, and keep observing new growth."
            }

            // A journal request replaces whichever reply was chosen above.
            if ("log" in lowered || "record" in lowered || "note" in lowered) {
                val changesetId = id()
                val entryId = id()
                val changeset = obj(
                    "id" to changesetId,
                    "changeset_id" to changesetId,
                    "summary" to "Add your observation to the journal",
                    "status" to "staged",
                    "auto" to false,
                    "conversation_id" to conversationId,
                    "message_id" to assistant.getString("id"),
                    "created_ts" to getNow(),
                    "changes" to JSONArray().put(
                        obj(
                            "seq" to 1,
                            "target" to "entry",
                            "action" to "create",
                            "target_id" to entryId,
                            "label" to "Garden observation",
                            "before" to JSONObject.NULL,
                            "after" to obj(
                                "id" to entryId,
                                "type" to "note",
                                "title" to "Garden observation",
                                "body" to text,
                                "subject_ids" to JSONArray(),
                                "ts" to getNow(),
                            ),
                        ),
                    ),
                )
                // Stored before the changes event, so the changeset exists when the client reacts
                // to it.
                synchronized(lock) { changesets[changesetId] = changeset }
                emit(handle, obj("type" to "changes", "changeset" to changeset))
                reply = "I've prepared a journal entry from your observation. Review the proposed change below and tap Apply when you're happy with it. Your diary stays unchanged until you approve."
            }
            reply += "\n\nDemo response \u00b7 connect Home Assistant for your live assistant."

            // Streams 24 characters every 45 ms; a 100-character reply gives five deltas, the last
            // 4 characters long.
            for (delta in reply.chunked(24)) {
                delay(45)
                emit(handle, obj("type" to "delta", "text" to delta))
            }

            // Turn state is cleared before the complete event is sent, so a client can send the
            // next message as soon as it sees complete.
            synchronized(lock) {
                assistant.put("content", reply).put("turn_status", "complete")
                conversations[conversationId]
                    ?.put("running", false)
                    ?.put("last_message_preview", reply.take(160))
                    ?.put("last_message_role", "assistant")
                activeTurns.remove(conversationId)
                streams.remove(handle)
                touch("conversations", "changes")
            }

            emit(
                handle,
                obj(
                    "type" to "complete",
                    "result" to obj(
                        "conversation_id" to conversationId,
                        "message" to copy(assistant),
                        "pictures" to JSONArray(),
                        "tool_calls" to (assistant.optJSONArray("tool_calls") ?: JSONArray()),
                        "proposals" to JSONArray(),
                        "context_package" to assistant.optJSONObject("context_package"),
                    ),
                ),
            )
            // The callback is removed last so the complete event above still reaches it.
            synchronized(lock) { callbacks.remove(handle) }
        }
        // Registration happens outside the first locked block, so the job must not start until
        // both maps hold the handle.
        synchronized(lock) {
            streams[handle] = job
            callbacks[handle] = onEvent
        }
        job.start()
        return handle
    }
}
