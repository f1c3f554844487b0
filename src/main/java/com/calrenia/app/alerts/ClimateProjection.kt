package com.calrenia.app.alerts

import com.calrenia.app.data.EntityState
import org.json.JSONArray
import org.json.JSONObject

/**
 * The climate projection record: parsed back from its JSON form (an object
 * or its serialized string) by [parse], computed locally from a states
 * snapshot by [fromStates], and computed server-side by the Jinja that
 * [template] generates. The nested collections travel as JSON arrays of
 * two- or three-element JSON arrays.
 *
 * [tents] values are the tent's temperature when it sits at or above the
 * max-temperature threshold (else null), plus that tent's worst input
 * status (ok < stale < unavailable), measured against a 10-minute timeout.
 */
data class ClimateProjection(
    val healthPresent: Boolean,
    val health: String,
    val errors: Map<String, String>,
    val roomErrors: Map<String, String>,
    val stopped: Boolean,
    val rooms: Map<String, String>,
    val climate: Map<String, String>,
    val tents: Map<String, TentProjection>,
) {
    data class TentProjection(val hotC: Double?, val sensors: String)

    companion object {
        /**
         * healthPresent is false, so this reads as no health sensor seen.
         */
        val UNKNOWN = ClimateProjection(
            healthPresent = false,
            health = "",
            errors = emptyMap(),
            roomErrors = emptyMap(),
            stopped = false,
            rooms = emptyMap(),
            climate = emptyMap(),
            tents = emptyMap(),
        )

        /**
         * Parse a projection record given as a JSON object or its serialized
         * string — or null when the value is missing, unparsable or not a
         * version-1 projection.
         */
        fun parse(result: Any?): ClimateProjection? {
            val json = when (result) {
                is JSONObject -> result
                is String -> runCatching { JSONObject(result) }.getOrNull()
                else -> null
            } ?: return null
            // optInt returns 0 for a missing or non-numeric v, so such records are rejected.
            if (json.optInt("v") != 1) return null

            val healthValue = json.opt("health")
            // The Jinja emits health as none when the sensor is absent. That value arrives as JSON
            // null, which is not a String, so healthPresent is false.
            val healthPresent = healthValue is String
            val rooms = mutableMapOf<String, String>()
            json.optJSONArray("rooms").pairs { rooms[it.optString(0)] = it.optString(1) }
            val climate = mutableMapOf<String, String>()
            json.optJSONArray("climate").pairs { climate[it.optString(0)] = it.optString(1) }
            val tents = mutableMapOf<String, TentProjection>()
            json.optJSONArray("tents").pairs { t ->
                val hot = t.opt(1).let { it as? Number }?.toDouble()
                // A missing or blank status is read as ok.
                tents[t.optString(0)] = TentProjection(hot, t.optString(2).ifBlank { "ok" })
            }
            return ClimateProjection(
                healthPresent = healthPresent,
                health = (healthValue as? String).orEmpty(),
                errors = stringMap(json.optJSONObject("errors")),
                roomErrors = stringMap(json.optJSONObject("room_errors")),
                stopped = json.optBoolean("stopped"),
                rooms = rooms,
                climate = climate,
                tents = tents,
            )
        }

        private fun JSONArray?.pairs(each: (JSONArray) -> Unit) {
            if (this == null) return
            // Elements that are not arrays are skipped. If a key appears more than once, the later
            // element overwrites the earlier one.
            for (i in 0 until length()) optJSONArray(i)?.let(each)
        }

        private fun stringMap(json: JSONObject?): Map<String, String> {
            if (json == null) return emptyMap()
            // Sorted, so iteration follows key order whatever order the JSON object held.
            val out = sortedMapOf<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = json.opt(k)
                // A JSON null value becomes an empty string. Any other value is kept as its string
                // form.
                out[k] = if (v == null || v == JSONObject.NULL) "" else v.toString()
            }
            return out
        }

        /**
         * The projection computed from a states snapshot — the same logic the
         * Jinja computes. [nowMs] is the wall clock the staleness windows are
         * measured against. Bad rooms are those whose value starts with one
         * of [AlertRules.BAD_ROOM_PREFIXES].
         */
        fun fromStates(states: Map<String, EntityState>, nowMs: Long): ClimateProjection {
            // State timestamps are compared in seconds, as as_timestamp yields in the template.
            val nowSec = nowMs / 1000.0
            val health = states["sensor.grow_climate_health"]

            // Stopped: an unavailable health sensor goes by its last change,
            // an available one by its last_tick attribute (0 when missing),
            // each against a 120-second threshold.
            val stopped = if (health == null) {
                // With no health sensor at all, the result is never stopped.
                false
            } else if (health.isAvailable) {
                // A missing last_tick counts as 0, which makes an available health sensor stopped.
                nowSec - (health.attrDouble("last_tick") ?: 0.0) > AlertRules.HEALTH_STALE_SECONDS
            } else {
                nowSec - health.lastChanged > AlertRules.HEALTH_STALE_SECONDS
            }

            val rooms = mutableMapOf<String, String>()
            health?.attributes?.optJSONObject("rooms")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val value = obj.opt(k)
                    if (value is String && AlertRules.BAD_ROOM_PREFIXES.any { value.startsWith(it) }) {
                        // This is cut to 160 characters, the same as v[:160] in the template.
                        rooms[k] = value.take(160)
                    }
                }
            }

            val climate = mutableMapOf<String, String>()
            val tents = mutableMapOf<String, TentProjection>()
            for (tent in AlertRules.TENTS) {
                // Reason: the first alert prefix that the climate status
                // state or its fan_reason attribute starts with.
                val climateState = states[tent.climateStatus]
                val fanReason = climateState?.attrString("fan_reason").orEmpty()
                val reason = climateState?.let { state ->
                    AlertRules.ALERT_REASONS.firstOrNull { state.state.startsWith(it) || fanReason.startsWith(it) }
                }
                // Every tent gets a climate entry. It is empty when no reason matches or the
                // status entity is absent.
                climate[tent.scope] = reason.orEmpty()

                // Worst input status: unavailable beats stale beats ok.
                var status = "ok"
                for (id in listOf(tent.temp, tent.rh, tent.vpd)) {
                    val state = states[id] ?: continue
                    if (!state.isAvailable) {
                        // A sensor that has been unavailable for less than 600 seconds leaves the
                        // status unchanged. Once the status is unavailable, later sensors cannot
                        // lower it, because stale is only set from ok.
                        if (nowSec - state.lastChanged >= AlertRules.TENT_SENSOR_STALE_SECONDS) {
                            status = "unavailable"
                        }
                    } else if (status == "ok" &&
                        nowSec - state.lastUpdated >= AlertRules.TENT_SENSOR_STALE_SECONDS
                    ) {
                        status = "stale"
                    }
                }

                // Temperature in whole degrees, present only at or above the
                // tent's max-temp threshold.
                val temp = states[tent.temp]?.numeric
                // The threshold is checked on the raw value and rounding happens afterwards. With
                // a max of 30, a reading of 29.96 gives null even though it would round to 30, and
                // 30.5 gives 31.0.
                val hot = temp?.takeIf { it >= tent.maxTempC }?.let { Math.round(it).toDouble() }
                tents[tent.scope] = TentProjection(hot, status)
            }

            return ClimateProjection(
                healthPresent = health != null,
                health = health?.state.orEmpty(),
                errors = stringMap(health?.attributes?.optJSONObject("errors")),
                roomErrors = stringMap(health?.attributes?.optJSONObject("room_errors")),
                stopped = stopped,
                rooms = rooms,
                climate = climate,
                tents = tents,
            )
        }

        // --- The Jinja half: generated from the same rule constants -----------

        private fun quotedList(words: List<String>): String =
            words.joinToString(", ", prefix = "[", postfix = "]") {
                // Jinja single-quoted literal; quote marks are dropped.
                "'${it.replace("'", "")}'"
            }

        /**
         * Build the Jinja template that computes the projection server-side,
         * from the same rule constants [fromStates] reads: bad-room prefixes,
         * alert reasons, the tent-to-sensor mapping and max-temp thresholds.
         */
        fun template(): String = buildString {
            append("{%- set t = as_timestamp(now()) -%}\n")
            append("{%- set h = states.sensor.grow_climate_health -%}\n")
            // Jinja assignments inside a for loop do not survive the loop, so all accumulated
            // results live on namespace attributes.
            append("{%- set out = namespace(rooms=[], climate=[], tents=[], stopped=false) -%}\n")
            append("{%- if h is not none -%}\n")
            append("{%- if h.state in ['unavailable', 'unknown'] -%}")
            append("{%- set out.stopped = t - as_timestamp(h.last_changed) > 120 -%}\n")
            append("{%- else -%}")
            append("{%- set out.stopped = t - (h.attributes.get('last_tick') | float(0)) > 120 -%}")
            append("{%- endif -%}\n")
            append("{%- for k, v in (h.attributes.get('rooms') or {}).items() -%}\n")
            append("{%- if v is string and (")
            append(AlertRules.BAD_ROOM_PREFIXES.joinToString(" or ") { "v.startswith('$it')" })
            append(") -%}")
            append("{%- set out.rooms = out.rooms + [[k, v[:160]]] -%}")
            append("{%- endif -%}\n")
            append("{%- endfor -%}\n")
            append("{%- endif -%}\n")
            for (tent in AlertRules.TENTS) {
                append("{%- set s = states('${tent.climateStatus}') -%}\n")
                append("{%- set f = state_attr('${tent.climateStatus}', 'fan_reason') -%}\n")
                append("{%- set m = namespace(v='') -%}\n")
                append("{%- for r in ${quotedList(AlertRules.ALERT_REASONS)} -%}")
                // The m.v == '' guard keeps the first matching reason, mirroring firstOrNull. The
                // f is string check covers a missing fan_reason attribute, which state_attr
                // returns as none.
                append("{%- if m.v == '' and (s.startswith(r) or (f is string and f.startswith(r))) -%}")
                append("{%- set m.v = r -%}")
                append("{%- endif -%}")
                append("{%- endfor -%}\n")
                append("{%- set out.climate = out.climate + [['${tent.scope}', m.v]] -%}\n")
                append("{%- set q = namespace(st='ok') -%}\n")
                for (sensor in listOf(tent.temp, tent.rh, tent.vpd)) {
                    append("{%- set o = states.$sensor -%}\n")
                    // This empty branch skips a missing sensor, matching the continue in
                    // fromStates.
                    append("{%- if o is none -%}")
                    append("{%- elif o.state in ['unavailable', 'unknown'] -%}")
                    append("{%- if t - as_timestamp(o.last_changed) >= 600 -%}")
                    append("{%- set q.st = 'unavailable' -%}")
                    append("{%- endif -%}")
                    append("{%- elif q.st != 'unavailable' and t - as_timestamp(o.last_reported or o.last_updated) >= 600 -%}")
                    append("{%- set q.st = 'stale' -%}")
                    append("{%- endif -%}\n")
                }
                // float(none) turns a non-numeric state into none, so the tent's hot value becomes
                // none rather than failing.
                append("{%- set v = states('${tent.temp}') | float(none) -%}\n")
                append("{%- set out.tents = out.tents + [['${tent.scope}', (v | round(0)) if v is not none and v >= ${tent.maxTempC}")
                append(" else none, q.st]] -%}\n")
            }
            // The output is serialized with tojson, which is why parse also accepts the record as
            // a string.
            append(
                "{{ {'v': 1, 'health': (h.state if h is not none else none), " +
                    "'errors': ((h.attributes.get('errors') or {}) if h is not none else {}), " +
                    "'room_errors': ((h.attributes.get('room_errors') or {}) if h is not none else {}), " +
                    "'stopped': out.stopped, 'rooms': out.rooms, 'climate': out.climate, " +
                    "'tents': out.tents} | tojson }}",
            )
        }
    }
}
