package com.calrenia.app.data

import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class DemoGateway(
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val resources: DemoResources = DemoResources.classpath(),
) : Gateway {
    override val session: StateFlow<Session> = MutableStateFlow(
        Session(
            mode = "demo",
            timeline = null,
            user = obj("username" to resources.user()),
            identity = obj(),
        ),
    )
    /**
     * With no replay and a buffer of 16, tryEmit drops a notification when slow subscribers leave
     * the buffer full, and emissions made with no subscriber are lost.
     */
    private val _changes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 16)
    override val changes: SharedFlow<JSONObject> = _changes
    override val entities: StateFlow<Map<String, EntityState>> = MutableStateFlow<Map<String, EntityState>>(mapOf())
    private val events = LinkedHashMap<String, JSONObject>()
    private val candidates = LinkedHashMap<String, JSONObject>()

    /**
     * Epoch seconds, not milliseconds; every stored timestamp and the 30-day window use this unit.
     */
    private val now: Long
        get() = System.currentTimeMillis() / 1000

    private fun obj(vararg values: Pair<String, Any?>): JSONObject = JSONObject().apply {
        values.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
    }

    /**
     * Serialising and reparsing gives a deep copy, so edits to a returned object never reach the
     * stored one.
     */
    private fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    private fun id(): String = UUID.randomUUID().toString()

    /**
     * Callers receive copies; the stored entries stay untouched.
     */
    private fun array(values: Iterable<JSONObject>): JSONArray = JSONArray().also { out -> values.forEach { out.put(copy(it)) } }

    private fun touch(vararg kinds: String) {
        _changes.tryEmit(obj("type" to "changed", "kinds" to JSONArray(kinds), "ts" to now))
    }

    private fun find(map: Map<String, JSONObject>, id: String): JSONObject = map[id]
        ?: throw ApiException("not_found", "This item could not be found.")

    private fun required(data: JSONObject, key: String): String {
        val value = data.optString(key).trim().ifBlank { null }
        if (value == null) throw ApiException("invalid_input", "$key must not be empty.")
        return value
    }

    private fun update(target: JSONObject, data: JSONObject, exclude: Set<String> = setOf("id")): JSONObject = target.apply {
        data.keys().forEach { key ->
            if (key !in exclude) put(key, data.get(key))
        }
    }

    private fun page(items: List<JSONObject>, data: JSONObject, max: Int = 500): JSONArray {
        // The default page size is 50, or max when max is smaller. A limit outside 1..max or a
        // negative offset is rejected, and an offset past the end yields an empty array.
        val limit = data.optInt("limit", minOf(50, max))
        val offset = data.optInt("offset", 0)
        if (limit !in 1..max || offset < 0) throw ApiException("invalid_input", "Invalid page size or offset.")
        return array(items.drop(offset).take(limit))
    }

    private fun subjectMatches(item: JSONObject, subject: String): Boolean {
        // A blank subject matches every item.
        if (subject.isBlank() || item.optString("subject_id") == subject) return true
        val subjects = item.optJSONArray("subject_ids") ?: return false
        return (0 until subjects.length()).any { subjects.optString(it) == subject }
    }

    // Deleted entries are only listed for 30 days; live entries hide the ones they supersede.
    private fun listEntries(data: JSONObject, deleted: Boolean = false): List<JSONObject> = events.values
        .filter { it.optLong("deleted_ts") > 0 == deleted }
        .filter { !deleted || it.optLong("deleted_ts") >= now - 30L * 86400 }
        .filter { deleted || events.values.none { other -> other.optString("supersedes") == it.optString("id") && other.optLong("deleted_ts") == 0L } }
        .filter { subjectMatches(it, data.optString("subject_id")) }
        .filter { deleted || data.optBoolean("include_provisional") || it.optString("status") != "proposed" || it.optString("subtype") !in setOf("chat_upload", "extracted", "file_import") }
        .filter { data.optString("type").isBlank() || it.optString("type") == data.optString("type") }
        .filter { !data.has("start_ts") || it.optLong("end_ts", it.optLong("ts")) >= data.optLong("start_ts") }
        .filter { !data.has("end_ts") || it.optLong("ts") <= data.optLong("end_ts") }
        .sortedWith(compareByDescending<JSONObject> { it.optLong("ts") }.thenByDescending { it.optLong("created_ts") })

    private fun seedCandidate(
        id: String,
        message: String,
        status: String,
        reason: String,
        path: String,
        createdAgo: Long,
        decidedAgo: Long? = null,
    ) {
        candidates[id] = obj(
            "id" to id,
            "name" to id,
            "message" to message,
            "status" to status,
            "reason" to reason,
            "sha" to id.hashCode().toUInt().toString(16).padStart(8, '0').repeat(5),
            "files" to JSONArray().put(obj("action" to "modify", "path" to path)),
            "created_at" to Instant.ofEpochSecond(now - createdAgo).toString(),
            "reads" to 0,
        )
        // decided_at is absent, not null, for undecided candidates.
        if (decidedAgo != null) candidates.getValue(id).put("decided_at", Instant.ofEpochSecond(now - decidedAgo).toString())
    }

}
