// A test stand-in for Home Assistant with the Grow Diary integration, not the real server: the
// entity states, their recorded history and the services that change them (call_service).
package com.calrenia.app.stubs

import com.calrenia.app.data.ApiException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Entity states as Home Assistant holds them; every state ever held is kept as history. */
class HaEntities(statesJson: String) {
    private class Entity(val id: String, var state: String, var attributes: JSONObject, var changed: Double, var updated: Double)
    private class Row(val id: String, val state: String, val ts: Double)
    private class Listener(val ids: Set<String>?, val send: (JSONObject) -> Unit)

    private val lock = Any()
    private val entities = LinkedHashMap<String, Entity>()
    private val rows = ArrayList<Row>()
    private val listeners = ArrayList<Listener>()

    init {
        val array = JSONArray(statesJson)
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optString("entity_id")
            if (!id.contains('.')) continue
            val changed = seconds(item.opt("last_changed")) ?: now()
            val updated = seconds(item.opt("last_updated")) ?: changed
            val attributes = item.optJSONObject("attributes") ?: JSONObject()
            entities[id] = Entity(id, item.optString("state"), JSONObject(attributes.toString()), changed, updated)
            rows += Row(id, item.optString("state"), updated)
        }
    }

    /** The REST state object of [id], or null for an unknown entity. */
    fun stateObject(id: String): JSONObject? = synchronized(lock) { entities[id]?.let(::restObject) }

    fun allStates(): JSONArray = synchronized(lock) { JSONArray(entities.values.map(::restObject)) }

    /**
     * Sets the state and the whole attribute object (null keeps them) and sends the change to the
     * subscribers; a write that changes nothing sends nothing, as in Home Assistant.
     */
    fun write(id: String, state: String, attributes: JSONObject? = null) = synchronized(lock) {
        val ts = now()
        val entity = entities[id]
        if (entity == null) {
            val added = Entity(id, state, JSONObject((attributes ?: JSONObject()).toString()), ts, ts)
            entities[id] = added
            rows += Row(id, state, ts)
            notify(id, JSONObject().put("a", JSONObject().put(id, compressed(added))))
            return@synchronized
        }
        val next = attributes?.let { JSONObject(it.toString()) } ?: entity.attributes
        val diff = JSONObject()
        for (key in next.keys()) if (entity.attributes.opt(key)?.toString() != next.opt(key)?.toString()) diff.put(key, next.get(key))
        val removed = entity.attributes.keys().asSequence().filter { !next.has(it) }.toList()
        if (state == entity.state && diff.length() == 0 && removed.isEmpty()) return@synchronized
        if (state != entity.state) entity.changed = ts
        entity.state = state; entity.attributes = next; entity.updated = ts
        rows += Row(id, state, ts)
        val plus = JSONObject().put("s", state).put("lc", entity.changed).put("lu", ts)
        if (diff.length() > 0) plus.put("a", diff)
        val change = JSONObject().put("+", plus)
        if (removed.isNotEmpty()) change.put("-", JSONObject().put("a", JSONArray(removed)))
        notify(id, JSONObject().put("c", JSONObject().put(id, change)))
    }

    fun remove(id: String) = synchronized(lock) {
        if (entities.remove(id) != null) notify(id, JSONObject().put("r", JSONArray().put(id)))
    }

    /**
     * Sends the snapshot `{"a":…}` of [ids] (all when null) and then every change to them until the
     * returned function is called.
     */
    fun subscribe(ids: Set<String>?, send: (JSONObject) -> Unit): () -> Unit = synchronized(lock) {
        val listener = Listener(ids, send)
        listeners += listener
        val snapshot = JSONObject()
        for (entity in entities.values) if (ids == null || entity.id in ids) snapshot.put(entity.id, compressed(entity))
        send(JSONObject().put("a", snapshot))
        return@synchronized { synchronized(lock) { listeners.remove(listener) } }
    }

    /** `history/history_during_period` with minimal_response and no_attributes. */
    fun history(ids: List<String>, start: Double, end: Double): JSONObject = synchronized(lock) {
        // Home Assistant's history_during_period honours the request's minimal_response,
        // no_attributes, significant_changes_only and include_start_time_state flags, but this
        // method receives only the ids and the two times, so every answer has the minimal,
        // attribute-free shape whatever the client asked for.
        val result = JSONObject()
        for (id in ids) {
            val own = rows.filter { it.id == id }
            val points = JSONArray()
            // The state held at the start comes first, stamped with the start time.
            own.lastOrNull { it.ts <= start }?.let { points.put(JSONObject().put("s", it.state).put("lu", start)) }
            own.filter { it.ts > start && it.ts <= end }.forEach { points.put(JSONObject().put("s", it.state).put("lu", it.ts)) }
            if (points.length() > 0) result.put(id, points)
        }
        result
    }

    /** Runs one service on each target entity, as Home Assistant's domains do. */
    fun callService(domain: String, service: String, data: JSONObject, targets: List<String>) {
        // Home Assistant registers services per domain, so light.toggle exists there and
        // sensor.turn_on does not; here only these four names are accepted, on any domain, so
        // toggle gives not_found and turn_on on a sensor entity succeeds and writes "on".
        if (service !in SERVICES) throw ApiException("not_found", "Service $domain.$service not found.")
        for (id in targets) {
            val entity = synchronized(lock) { entities[id]?.let { Entity(it.id, it.state, JSONObject(it.attributes.toString()), 0.0, 0.0) } }
            if (entity == null || !id.startsWith("$domain.")) throw ApiException("not_found", "Entity $id not found in $domain.")
            when (service) {
                "turn_on" -> write(id, "on")
                "turn_off" -> write(id, "off")
                "set_value" -> write(id, numberValue(entity, data))
                "set_datetime" -> write(id, dateTimeValue(entity, data), entity.attributes.also { setTimeParts(it, data) })
            }
        }
    }

    private fun numberValue(entity: Entity, data: JSONObject): String {
        val value = data.opt("value")?.toString()?.toDoubleOrNull()
            ?: throw ApiException("invalid_format", "expected float for dictionary value @ data['value']")
        val min = entity.attributes.optDouble("min", Double.NEGATIVE_INFINITY)
        val max = entity.attributes.optDouble("max", Double.POSITIVE_INFINITY)
        if (value < min || value > max) throw ApiException("invalid_format", "Invalid value for ${entity.id}: $value (range $min - $max)")
        return value.toString()
    }

    private fun dateTimeValue(entity: Entity, data: JSONObject): String {
        val hasDate = entity.attributes.optBoolean("has_date", false)
        val hasTime = entity.attributes.optBoolean("has_time", true)
        val current = entity.state.split(' ')
        var date = current.firstOrNull { it.contains('-') }
        var time = current.firstOrNull { it.contains(':') }
        try {
            data.optString("datetime").takeIf { it.isNotBlank() }?.let {
                val parsed = LocalDateTime.parse(it.replace(' ', 'T'))
                date = parsed.toLocalDate().toString(); time = parsed.toLocalTime().format(TIME)
            }
            data.optString("date").takeIf { it.isNotBlank() }?.let { date = LocalDate.parse(it).toString() }
            data.optString("time").takeIf { it.isNotBlank() }?.let { time = LocalTime.parse(it).format(TIME) }
        } catch (error: java.time.DateTimeException) {
            throw ApiException("invalid_format", "Invalid date or time for ${entity.id}.")
        }
        return listOfNotNull(date.takeIf { hasDate }, time.takeIf { hasTime }).joinToString(" ")
    }

    private fun setTimeParts(attributes: JSONObject, data: JSONObject) {
        val text = data.optString("time").ifBlank { data.optString("datetime").substringAfter(' ', "") }
        val time = runCatching { LocalTime.parse(text) }.getOrNull() ?: return
        if (attributes.has("hour")) attributes.put("hour", time.hour)
        if (attributes.has("minute")) attributes.put("minute", time.minute)
        if (attributes.has("second")) attributes.put("second", time.second)
    }

    private fun notify(id: String, event: JSONObject) {
        for (listener in listeners) if (listener.ids == null || id in listener.ids) listener.send(event)
    }

    private fun compressed(entity: Entity): JSONObject = JSONObject()
        .put("s", entity.state).put("a", JSONObject(entity.attributes.toString()))
        .put("lc", entity.changed).put("lu", entity.updated)

    /**
     * Home Assistant gives every context a 26-character ULID; here the context id is built from
     * the whole seconds of the last update, so entities updated within the same second share one
     * id.
     */
    private fun restObject(entity: Entity): JSONObject = JSONObject()
        .put("entity_id", entity.id).put("state", entity.state)
        .put("attributes", JSONObject(entity.attributes.toString()))
        .put("last_changed", iso(entity.changed)).put("last_updated", iso(entity.updated))
        .put("context", JSONObject().put("id", "ctx${entity.updated.toLong()}").put("parent_id", JSONObject.NULL).put("user_id", JSONObject.NULL))

    companion object {
        private val SERVICES = setOf("turn_on", "turn_off", "set_value", "set_datetime")
        private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss")
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")

        fun now(): Double = System.currentTimeMillis() / 1000.0

        fun iso(seconds: Double): String =
            ISO.format(Instant.ofEpochMilli((seconds * 1000).toLong()).atOffset(ZoneOffset.UTC))

        /** Epoch seconds from a number, a numeric string or ISO-8601 text (UTC without an offset). */
        fun seconds(value: Any?): Double? = when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
                ?: runCatching { OffsetDateTime.parse(value).toInstant() }
                    .recoverCatching { LocalDateTime.parse(value).toInstant(ZoneOffset.UTC) }
                    .getOrNull()?.let { it.epochSecond + it.nano / 1e9 }
            else -> null
        }
    }
}
