/*
 * Keeps an in-memory map of entity states keyed by entity id and publishes each new snapshot
 * through a StateFlow. apply reduces one compact event: "a" entries are decoded and inserted, then
 * "c" diffs are applied to entities already present, then "r" ids are removed. Every writer,
 * including replaceAll, update and clear, runs under the same lock, so each starts from the latest
 * snapshot. Companion helpers convert between compact and full state objects and turn timestamps
 * into epoch seconds held as Double.
 */
package com.calrenia.app.core.net

import com.calrenia.app.data.EntityState
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reducer for compact state_changed events. Decoding an event is
 * deterministic JSONObject processing; the lock preserves cumulative
 * add/change/remove ordering when several updates arrive close together.
 */
class EntityStore {
    private val lock = Any()
    private val _entities = MutableStateFlow<Map<String, EntityState>>(emptyMap())
    val entities: StateFlow<Map<String, EntityState>> = _entities.asStateFlow()

    fun apply(event: JSONObject, replace: Boolean = false) {
        synchronized(lock) {
            // Edits go into a separate map that is published only at the end, so collectors never
            // see a half-applied event; with replace set, only entities listed under "a" survive.
            val next = if (replace) HashMap<String, EntityState>() else HashMap(_entities.value)
            event.optJSONObject("a")?.let { added ->
                val keys = added.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    val value = added.optJSONObject(id) ?: continue
                    next[id] = decodeAdded(id, value)
                }
            }
            event.optJSONObject("c")?.let { changed ->
                val keys = changed.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    val edits = changed.optJSONObject(id) ?: continue
                    // Diffs for ids not present after the "a" step are skipped, so a change cannot
                    // create an entity, while an entity added and changed in the same event gets
                    // both.
                    val current = next[id] ?: continue
                    next[id] = applyDiff(current, edits)
                }
            }
            // Removal runs last, so an id that is both added and removed in one event ends up
            // absent.
            event.optJSONArray("r")?.let { removed ->
                for (index in 0 until removed.length()) next.remove(removed.optString(index))
            }
            _entities.value = next
        }
    }

    fun replaceAll(states: Collection<EntityState>) = synchronized(lock) {
        _entities.value = states.associateBy(EntityState::entityId)
    }

    fun update(state: EntityState) = synchronized(lock) {
        _entities.value = _entities.value + (state.entityId to state)
    }

    fun clear() = synchronized(lock) { _entities.value = emptyMap() }

    companion object {
        fun decodeAdded(entityId: String, value: JSONObject): EntityState {
            val changed = timestamp(value.opt("lc")) ?: 0.0
            // A missing "lu" falls back to lastChanged; if both are missing, both are 0.0.
            val updated = timestamp(value.opt("lu")) ?: changed
            return EntityState(
                entityId = entityId,
                state = value.optString("s"),
                attributes = value.optJSONObject("a")?.let { JSONObject(it.toString()) } ?: JSONObject(),
                lastChanged = changed,
                lastUpdated = updated,
            )
        }

        /** Overlay `+` additions, then remove keys given as a `-` array or `{"a": [keys]}`. */
        fun applyDiff(current: EntityState, diff: JSONObject): EntityState {
            // The attributes are copied through a string round-trip so the edits below leave the
            // current state's JSONObject untouched.
            val attributes = JSONObject(current.attributes.toString())
            var state = current.state
            var changed = current.lastChanged
            var updated = current.lastUpdated
            diff.optJSONObject("+")?.let { update ->
                if (update.has("s")) state = update.optString("s")
                update.optJSONObject("a")?.let { addition ->
                    val keys = addition.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        attributes.put(key, addition.get(key))
                    }
                }
                val newChanged = timestamp(update.opt("lc"))
                val newUpdated = timestamp(update.opt("lu"))
                if (newChanged != null) changed = newChanged
                // An explicit "lu" wins; without one, a new "lc" also moves lastUpdated. For
                // example, {"+":{"lc":5}} on a state with lastUpdated 3 gives changed 5 and
                // updated 5.
                if (newUpdated != null) updated = newUpdated
                else if (newChanged != null) updated = newChanged
            }
            // Removals run after the additions, so a key that is both added and removed ends up
            // absent.
            for (key in removedAttributeKeys(diff.opt("-"))) attributes.remove(key)
            return EntityState(current.entityId, state, attributes, changed, updated)
        }

        private fun removedAttributeKeys(minus: Any?): List<String> {
            val keys = when (minus) {
                is JSONObject -> minus.optJSONArray("a")
                is JSONArray -> minus
                else -> null
            } ?: return emptyList()
            // Blank entries are dropped, so {"a":["x",""]} removes only x.
            return List(keys.length(), keys::optString).filter(String::isNotBlank)
        }

        @Throws(JSONException::class)
        fun fromStateObject(value: JSONObject): EntityState? {
            val entityId = value.optString("entity_id")
            // A missing or blank id, or one without a dot, yields null instead of an exception.
            if (entityId.isBlank() || !entityId.contains('.')) return null
            val changed = timestamp(value.opt("last_changed")) ?: 0.0
            val updated = timestamp(value.opt("last_updated")) ?: changed
            return EntityState(
                entityId = entityId,
                state = value.optString("state"),
                attributes = value.optJSONObject("attributes")?.let { JSONObject(it.toString()) } ?: JSONObject(),
                lastChanged = changed,
                lastUpdated = updated,
            )
        }

        @Throws(JSONException::class)
        fun toStateObject(state: EntityState): JSONObject = JSONObject()
            .put("entity_id", state.entityId)
            .put("state", state.state)
            .put("attributes", JSONObject(state.attributes.toString()))
            .put("last_changed", isoTimestamp(state.lastChanged))
            .put("last_updated", isoTimestamp(state.lastUpdated))

        /**
         * Numbers and numeric strings are taken as epoch seconds, so "1.5" gives 1.5. Other
         * strings are parsed as offset date-times. NaN, infinite or unparseable input gives null.
         */
        fun timestamp(value: Any?): Double? = when (value) {
            null -> null
            JSONObject.NULL -> null
            is Number -> value.toDouble().takeIf { !it.isInfinite() && !it.isNaN() }
            is String -> value.toDoubleOrNull()?.takeIf { !it.isInfinite() && !it.isNaN() }
                ?: runCatching {
                    val instant = OffsetDateTime.parse(value).toInstant()
                    // The fraction comes from the nanos, so 500_000_000 nanos adds 0.5.
                    instant.epochSecond + instant.nano / 1_000_000_000.0
                }.getOrNull()
            else -> null
        }

        fun isoTimestamp(epochSeconds: Double): String {
            val whole = epochSeconds.toLong()
            // The seconds are split into whole and fractional parts. For example, 12.25 gives
            // whole 12 and nanos 250_000_000. The clamp keeps nanos within the range that Instant
            // accepts.
            val nanos = ((epochSeconds - whole) * 1_000_000_000L).toLong().coerceIn(0L, 999_999_999L)
            return Instant.ofEpochSecond(whole, nanos).toString()
        }
    }
}
