package com.calrenia.app.data

import android.content.Context
import com.calrenia.app.core.net.EntityStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// Handling of job actions, the climate snapshot, entity loading and listing, and the
// service calls that change demo entities. These members are declared elsewhere in the
// class and are used here:
//   private fun getNow(): Long
//   fun obj(vararg values: Pair<String, *>): JSONObject
//   private fun copy(value: JSONObject): JSONObject
//   private fun id(): String
//   private fun touch(vararg kinds: String)
//   private fun find(map: Map<String, JSONObject>, id: String): JSONObject
//   private fun required(data: JSONObject, key: String): String
//   private fun applyDateTime(attrs: JSONObject, data: JSONObject): String
internal class DemoGateway(
    private val appContext: Context
) : Gateway {

    // Serializes read-modify-publish of entity state in callService.
    private val lock = Any()

    private val resources = DemoResources(appContext)

    /**
     * This initializer calls loadEntities(), which reads resources, so resources must stay
     * declared above it or it is still null here.
     */
    private val _entities = MutableStateFlow(loadEntities())
    private val _changes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 50)

    private val jobs = LinkedHashMap<String, JSONObject>()

    private fun jobAction(data: JSONObject): JSONObject {
        val job = find(jobs, required(data, "job_id"))
        val action = required(data, "action")
        val status = job.optString("status")
        val steps = job.getJSONArray("steps")
        // Undo is allowed only if at least one step has started, finished or failed.
        val hasProgress = (0 until steps.length()).any {
            steps.getJSONObject(it).optString("status") in setOf("done", "failed", "running", "waiting_user")
        }
        val step = data.opt("step")
        val stepIsValid = step is Int || step is Long
        val stepNumber = (step as? Number)?.toLong()
        val valid = when (action) {
            "approve" -> status == "proposed"
            "cancel" -> status in setOf("proposed", "running", "waiting_user", "paused")
            "pause" -> status in setOf("running", "waiting_user")
            "resume" -> status == "paused"
            "undo" -> status in setOf("done", "failed", "cancelled", "paused") && hasProgress
            "confirm" -> {
                // Only an integral JSON number from 1 to 200 passes, so 2.0 or "2" is rejected
                // before any state check.
                if (!stepIsValid || stepNumber == null || stepNumber !in 1L..200L) {
                    throw ApiException("invalid_input", "A step number from 1 to 200 is required.")
                }
                val waiting = job.optJSONObject("waiting")
                // Confirm applies only to the step the job is waiting on, and never when the wait
                // reason is "secrets".
                status == "waiting_user" && waiting != null &&
                    stepNumber == waiting.optInt("step").toLong() &&
                    waiting.optString("reason") != "secrets"
            }
            else -> throw ApiException("invalid_input", "Unknown job action.")
        }
        if (!valid) throw ApiException("invalid_state", "This job changed. Refresh before choosing an action.")
        when (action) {
            "approve", "resume" -> {
                // Approve and resume both assume at least two steps and always restart the wait at
                // step 2, whatever step the job was on.
                steps.getJSONObject(0).put("status", "done")
                steps.getJSONObject(1).put("status", "waiting_user")
                job.put("status", "waiting_user")
                    .put("current_step", 2)
                    .put(
                        "waiting",
                        obj(
                            "step" to 2,
                            "prompt" to "Press the sensor's pairing button, then confirm.",
                            "reason" to "physical"
                        )
                    )
            }
            "confirm" -> {
                steps.getJSONObject(1).put("status", "done")
                job.put("status", "done").put("waiting", JSONObject.NULL)
            }
            "pause" -> {
                steps.getJSONObject(1).put("status", "pending")
                job.put("status", "paused").put("waiting", JSONObject.NULL)
            }
            "cancel" -> {
                // Steps that already finished or were skipped keep their status; only unfinished
                // ones become skipped.
                for (i in 0 until steps.length()) {
                    val item = steps.getJSONObject(i)
                    if (item.optString("status") in setOf("pending", "running", "waiting_user")) {
                        item.put("status", "skipped")
                    }
                }
                job.put("status", "cancelled").put("waiting", JSONObject.NULL)
            }
            "undo" -> {
                // Every step that ran becomes undone and unstarted ones become skipped, so no step
                // stays pending after undo.
                for (i in 0 until steps.length()) {
                    val item = steps.getJSONObject(i)
                    when (item.optString("status")) {
                        in setOf("done", "failed", "running", "waiting_user") -> item.put("status", "undone")
                        "pending" -> item.put("status", "skipped")
                    }
                }
                job.put("status", "undone")
                    .put("waiting", JSONObject.NULL)
                    .put("undo", obj("status" to "done", "errors" to JSONArray()))
            }
        }
        job.put("updated_ts", getNow())
        // A copy is emitted so later edits to the job do not alter the event; tryEmit never
        // suspends, and the event is dropped if the 50-slot buffer is full.
        _changes.tryEmit(obj("type" to "host_job", "job" to copy(job)))
        return obj("job" to job)
    }

    /**
     * The timestamp is in epoch seconds and shown to the minute with the device offset, such as
     * +02:00, or Z at UTC.
     */
    private fun localTime(ts: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochSecond(ts))

    private fun climateItem(
        entityId: String,
        label: String,
        state: Any?,
        unit: String = "",
    ): JSONObject =
        obj(
            "entity_id" to entityId,
            "label" to label,
            "state" to state,
            "unit" to unit,
            "available" to true,
            "last_changed" to getNow() - 30,
        )

    private fun climateTent(
        id: String,
        name: String,
        temperature: Double,
        humidity: Int,
        vpd: Double,
        target: Double,
    ): JSONObject =
        obj(
            "id" to id,
            "name" to name,
            "status" to climateItem("sensor.demo_${id}_status", "Controller", "Stable · on target"),
            "temperature" to climateItem("sensor.demo_temperature", "Temperature", temperature, "°C"),
            "humidity" to climateItem("sensor.demo_humidity", "Humidity", humidity, "%"),
            "vpd" to climateItem("sensor.demo_vpd", "VPD", vpd, "kPa"),
            "target" to climateItem("sensor.demo_target", "VPD target", target, "kPa"),
            "fan_level" to climateItem("sensor.demo_fan", "Ventilation", 4)
                .put("percent", 40)
                .put("scale_max", 10),
            "vpd_enabled" to climateItem("input_boolean.demo_vpd", "VPD automation", "on"),
            "vpd_delta" to vpd - target,
            "on_target" to true,
        )

    private fun climate(): JSONObject =
        obj(
            "ts" to getNow(),
            "global" to JSONArray()
                .put(climateItem("sensor.grow_climate_health", "Controller health", "Running")),
            "tents" to JSONArray()
                .put(climateTent("veg", "Garden room", 24.6, 62, 1.08, 1.1))
                .put(climateTent("bloom", "Sun room", 25.2, 57, 1.30, 1.3)),
        )

    /**
     * A missing or malformed resource gives an empty map; non-object entries are skipped, and for
     * duplicate ids the last entry wins.
     */
    private fun loadEntities(): Map<String, EntityState> = try {
        val array = JSONArray(resources.entitiesJson())
        buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { EntityStore.fromStateObject(it) }?.let(::add)
            }
        }.associateBy { it.entityId }
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * Entities are sorted by id so the listing order stays stable.
     */
    private fun allStates(): JSONArray =
        JSONArray().also { array ->
            _entities.value.values
                .sortedBy { it.entityId }
                .forEach { array.put(EntityStore.toStateObject(it)) }
        }

    override suspend fun callService(domain: String, service: String, entityId: String?, data: JSONObject): JSONObject {
        // The policy check runs before the delay and outside the lock, so rejected calls return
        // without waiting.
        ServicePolicy.check(domain, service, entityId, data, ServicePolicy.roomTargetsOf(_entities.value.values))
        delay(300)
        if (entityId != null) {
            synchronized(lock) {
                val current = _entities.value[entityId]
                    ?: throw ApiException("not_found", "Unknown entity $entityId.")
                val changed = applyService(current, domain, service, data)
                // The linked effects are added last, so they replace any earlier value for the
                // same id; they read _entities while the lock is still held.
                _entities.value = _entities.value + (entityId to changed) + linkedEffects(changed)
            }
            // Calls without an entity change no state and do not mark the climate data as changed.
            touch("climate")
        }
        return obj("context" to obj("id" to id(), "parent_id" to null, "user_id" to "demo"))
    }

    private fun applyService(
        current: EntityState,
        domain: String,
        service: String,
        data: JSONObject,
    ): EntityState {
        val now = System.currentTimeMillis() / 1000.0
        // The attributes are copied through their string form so the current state is left
        // unchanged.
        val attributes = JSONObject(current.attributes.toString())
        fun changed(state: String): EntityState =
            current.copy(
                state = state,
                attributes = attributes,
                lastChanged = if (state != current.state) now else current.lastChanged,
                lastUpdated = now,
            )
        return when ("$domain.$service") {
            "switch.turn_on", "input_boolean.turn_on" -> changed("on")
            "switch.turn_off", "input_boolean.turn_off" -> changed("off")
            "number.set_value", "input_number.set_value" -> {
                val requested = numberArgument(data, "value")
                changed(formatNumber(requested, attributes))
            }
            "input_datetime.set_datetime" -> changed(applyDateTime(attributes, data))
            else -> throw ApiException(
                "unsupported_service",
                "This device action is unavailable in the native app. Use Home Assistant instead."
            )
        }
    }

    private fun linkedEffects(changed: EntityState): Map<String, EntityState> {
        // Only the mute switch drives the remaining-time timer; every other entity has no linked
        // effect.
        if (changed.entityId != "switch.brummer_mute") return emptyMap()
        val timer = _entities.value["timer.brummer_mute_remaining"] ?: return emptyMap()
        val now = System.currentTimeMillis() / 1000.0
        val attributes = JSONObject(timer.attributes.toString())
        val state = if (changed.state == "on") {
            val minutes = _entities.value["input_number.brummer_mute_duration_min"]
                ?.numeric
                ?.takeIf { it > 0 } ?: 30.0
            // For example, 90 minutes is 5400 s and shows as "1:30:00", and 2.5 minutes is 150 s
            // and shows as "0:02:30"; hours do not wrap at 24.
            val duration = (minutes * 60.0).roundToLong()
            val display = "%d:%02d:%02d".format(
                Locale.ROOT,
                duration / 3600,
                duration % 3600 / 60,
                duration % 60,
            )
            attributes.put("remaining", display)
                .put("finishes_at", EntityStore.isoTimestamp(now + duration))
            "active"
        } else {
            attributes.remove("remaining")
            attributes.remove("finishes_at")
            "idle"
        }
        return mapOf(
            "timer.brummer_mute_remaining" to timer.copy(
                state = state,
                attributes = attributes,
                lastChanged = if (state != timer.state) now else timer.lastChanged,
                lastUpdated = now,
            )
        )
    }

    private fun numberArgument(data: JSONObject, key: String): Double {
        val value = when (val raw = data.opt(key)) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
        // NaN and infinity are rejected, while numeric strings such as "1e3" are accepted.
        if (value == null || !value.isFinite()) {
            throw ApiException("invalid_input", "A numeric $key is required.")
        }
        return value
    }

    private fun formatNumber(value: Double, attributes: JSONObject): String {
        val minimum = attributes.optDouble("min", Double.NaN)
        val maximum = attributes.optDouble("max", Double.NaN)
        // The bounds are inclusive, and a bound missing from the attributes is not checked.
        if ((!minimum.isNaN() && value < minimum) || (!maximum.isNaN() && value > maximum)) {
            throw ApiException("invalid_input", "Choose a value between $minimum and $maximum.")
        }
        // The value is rounded to four decimals, so 21.123456 becomes "21.1235" and 5 becomes
        // "5.0".
        return ((value * 10_000).roundToLong() / 10_000.0).toString()
    }

}
