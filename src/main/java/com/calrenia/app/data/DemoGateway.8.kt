package com.calrenia.app.data

import android.graphics.Bitmap
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory [Gateway] serving synthetic entity state, history, series and
 * camera frames.
 */
class DemoGateway(private val resources: DemoResources) : Gateway {

    private val _entities = MutableStateFlow(DemoStateEngine.initialDemoEntities())
    private val sequence = AtomicInteger(0)

    private fun applyDateTime(attrs: JSONObject, data: JSONObject): String {
        val hasDate = attrs.optBoolean("has_date")
        val hasTime = attrs.optBoolean("has_time", true)
        var date: LocalDate? = null
        var time: LocalTime? = null
        try {
            // A timezone-free datetime; a space separator is accepted too.
            data.optString("datetime")
                .takeIf { it.isNotBlank() }
                ?.let { LocalDateTime.parse(it.replace(' ', 'T')) }
                ?.also { date = it.toLocalDate(); time = it.toLocalTime() }
            // Separate date and time override the datetime parts, and timestamp overrides
            // everything.
            data.optString("date").takeIf { it.isNotBlank() }?.let { date = LocalDate.parse(it) }
            data.optString("time").takeIf { it.isNotBlank() }?.let { time = LocalTime.parse(it) }
            if (data.has("timestamp")) {
                val zoned = Instant.ofEpochSecond(data.optLong("timestamp"))
                    .atZone(ZoneId.systemDefault())
                date = zoned.toLocalDate(); time = zoned.toLocalTime()
            }
        } catch (_: DateTimeParseException) {
            throw ApiException("invalid_input", "Choose a valid date or time.")
        }
        // A missing time means midnight, and a missing date means today in the system zone.
        val resolvedTime = time ?: LocalTime.MIDNIGHT
        val resolvedDate = date ?: LocalDate.now(ZoneId.systemDefault())
        if (hasTime) attrs.put("hour", resolvedTime.hour).put("minute", resolvedTime.minute).put("second", resolvedTime.second)
        if (hasDate) attrs.put("year", resolvedDate.year).put("month", resolvedDate.monthValue).put("day", resolvedDate.dayOfMonth)
        // Time-only entities store seconds since midnight; anything with a
        // date stores the local epoch second.
        attrs.put(
            "timestamp",
            if (hasTime && !hasDate) resolvedTime.toSecondOfDay()
            else resolvedDate.atTime(resolvedTime).atZone(ZoneId.systemDefault()).toEpochSecond(),
        )
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        val clock = String.format(Locale.ROOT, "%02d:%02d:%02d", resolvedTime.hour, resolvedTime.minute, resolvedTime.second)
        return if (hasDate && hasTime) "$resolvedDate $clock"
        else if (hasDate) resolvedDate.toString() else clock
    }

    // ---- history + camera streams ----------------------------------------

    override suspend fun history(
        entityIds: List<String>, startMs: Long, endMs: Long,
    ): Map<String, List<HistoryPoint>> {
        if (endMs < startMs) throw ApiException("invalid_input", "The history range ends before it starts.")
        val t0 = startMs / 1000.0; val t1 = endMs / 1000.0
        val current = _entities.value
        // Unknown ids map to an empty list rather than being dropped.
        return entityIds.associateWith { entity ->
            syntheticHistory(current[entity], t0, t1)
        }
    }

    private fun syntheticHistory(entity: EntityState?, t0: Double, t1: Double): List<HistoryPoint> {
        entity ?: return emptyList()
        // A zero-length range passes the check in history and lands here.
        if (t1 <= t0) return emptyList()
        val number = entity.numeric
        if (number == null) {
            // On/off entities start in the opposite state and flip at 35%, 70% and 85% of the
            // range. Any other state draws a flat two-point line.
            val toggled = when (entity.state) {
                "on" -> "off"
                "off" -> "on"
                else -> return listOf(HistoryPoint(t0, entity.state, null), HistoryPoint(t1, entity.state, null))
            }
            val duration = t1 - t0
            return listOf(
                HistoryPoint(t0, toggled, null),
                HistoryPoint(t0 + duration * 0.35, entity.state, null),
                HistoryPoint(t0 + duration * 0.7, toggled, null),
                HistoryPoint(t0 + duration * 0.85, entity.state, null),
                HistoryPoint(t1, entity.state, null),
            )
        }
        // Swing is 4% of the magnitude, at least 0.05. A value of 20 swings by 0.8.
        val amplitude = maxOf(kotlin.math.abs(number) * 0.04, 0.05)
        // Non-negative readings never dip below zero. Negative ones are unclamped.
        val minimum = if (number >= 0) 0.0 else Double.NEGATIVE_INFINITY
        return (0 until 48).map { index ->
            val time = t0 + (t1 - t0) * index / 47.0
            // The phase comes from absolute time, so the same window always gives the same curve.
            val wave = sin(time / 21_600.0 * 2 * Math.PI) * amplitude +
                sin(time / 3_600.0 * 2 * Math.PI) * amplitude * 0.25
            // The last point always lands exactly on the current value.
            val raw = if (index == 47) number else number + wave
            val value = Math.round(raw.coerceAtLeast(minimum) * 100) / 100.0
            HistoryPoint(time, value.toString(), value)
        }
    }

    override suspend fun cameraStill(entityId: String): ByteArray {
        val entity = _entities.value[entityId]
            ?: throw ApiException("not_found", "Unknown camera $entityId.")
        return resources.cameraFrame(entity.friendlyName)
    }

    override fun cameraStream(entityId: String): Flow<Bitmap> = flow {
        // The lookup runs on collection, so an unknown id fails only when the flow is collected.
        val entity = _entities.value[entityId]
            ?: throw ApiException("not_found", "Unknown camera $entityId.")
        // This runs until the collector cancels. The delay is the cancellation point, and frames
        // that fail to decode are skipped.
        while (true) {
            val time = LocalTime.now(ZoneId.systemDefault()).withNano(0)
            resources.decodeFrame(resources.cameraFrame("${entity.friendlyName} \u00b7 $time"))?.let { emit(it) }
            delay(1_000)
        }
    }.flowOn(Dispatchers.Default)

    // ---- statistics series ----------------------------------------------

    private fun series(data: JSONObject): JSONArray {
        val start = data.optLong("start_ts", now - 86_400)
        val end = data.optLong("end_ts", now)
        // 31,536,000 is 365 * 86,400 seconds.
        if (end <= start || end - start > 31_536_000L) {
            throw ApiException("invalid_input", "Choose a range between one second and 365 days.")
        }
        val span = end - start
        val entityId = data.optString("entity_id")
        val base = when {
            "humidity" in entityId -> 62.0
            "vpd" in entityId -> 1.1
            else -> 24.6
        }

        // A slow sine wave around the base value; small bases swing less.
        fun valueAt(ts: Long): Double = base + sin(ts / 21_600.0) * (if (base < 2.0) 0.08 else 1.6)

        val limit = data.optInt("limit", 2000)
        if (limit !in 1..2000) throw ApiException("invalid_input", "Choose between 1 and 2,000 history points.")
        if (isOnOffEntity(entityId)) {
            return onOffSeries(entityId, start, end, limit, data.optString("rollup", "raw"))
        }
        val array = JSONArray()
        val rollup = data.optString("rollup", "raw")
        if (rollup != "daily" && rollup != "hourly") {
            // Short ranges get one point per second: a 10-second span yields 11 points. Otherwise
            // 48.
            val points = minOf(48L, 1L + span).toInt()
            // A limit below the point count truncates the series before end.
            repeat(minOf(points, limit)) { index ->
                val ts = index * span / (points - 1).coerceAtLeast(1) + start
                array.put(obj("ts" to ts, "num" to valueAt(ts), "str" to JSONObject.NULL))
            }
        } else {
            val zone = ZoneId.systemDefault()
            var day = Instant.ofEpochSecond(start).atZone(zone).toLocalDate()
            val lastDay = Instant.ofEpochSecond(end).atZone(zone).toLocalDate()
            while (!day.isAfter(lastDay) && array.length() < limit) {
                // Fixed 15-minute samples across the local day, so the count follows the day's
                // real length.
                val samples = (day.atStartOfDay(zone).toEpochSecond() until
                    day.plusDays(1).atStartOfDay(zone).toEpochSecond() step 900L).map { valueAt(it) }
                val row = obj(
                    "local_day" to day.toString(),
                    "mean" to samples.average(),
                    "min" to samples.minOrNull(),
                    "max" to samples.maxOrNull(),
                    "samples" to samples.size,
                )
                // Hourly rows always carry on_seconds, null here, so they keep the same keys as
                // on/off rows.
                if (rollup == "hourly") row.put("on_seconds", JSONObject.NULL)
                array.put(row)
                day = day.plusDays(1)
            }
        }
        return array
    }

    private fun isOnOffEntity(entityId: String): Boolean =
        entityId.substringBefore('.') in setOf("switch", "binary_sensor", "input_boolean") ||
            _entities.value[entityId]?.state in setOf("on", "off")

    private fun onOffSeries(entityId: String, start: Long, end: Long, limit: Int, rollup: String): JSONArray {
        // A missing or non-binary state is treated as "off".
        val current = _entities.value[entityId]?.state?.takeIf { it == "on" || it == "off" } ?: "off"
        val other = if (current == "on") "off" else "on"
        val period = 18_000L
        // The 5-hour slot holding end is the anchor. With current "on", the slot just before it
        // and every third slot further back are "off", so the state flips only on slot boundaries.
        val anchor = Math.floorDiv(end, period)

        // Every third 5-hour slot, counted back from the end, holds the opposite state.
        fun stateAt(ts: Long): String =
            if (Math.floorMod(anchor - Math.floorDiv(ts, period), 3L) != 1L) current else other

        val array = JSONArray()
        if (rollup != "daily" && rollup != "hourly") {
            array.put(obj("ts" to start, "num" to null, "str" to stateAt(start)))
            // Start is always emitted. After that, only the slot boundaries after start are
            // checked, comparing each one with the second before it to find real flips. The start
            // row counts toward limit.
            var ts = (Math.floorDiv(start, period) + 1L) * period
            while (ts <= end && array.length() < limit) {
                if (stateAt(ts) != stateAt(ts - 1L)) {
                    array.put(obj("ts" to ts, "num" to null, "str" to stateAt(ts)))
                }
                ts += period
            }
            return array
        }
        val zone = ZoneId.systemDefault()
        var day = Instant.ofEpochSecond(start).atZone(zone).toLocalDate()
        val lastDay = Instant.ofEpochSecond(end).atZone(zone).toLocalDate()
        while (!day.isAfter(lastDay) && array.length() < limit) {
            val dayStart = day.atStartOfDay(zone).toEpochSecond()
            val dayEnd = day.plusDays(1).atStartOfDay(zone).toEpochSecond()
            // On-time is sampled every 15 minutes, so it is a multiple of 900. A 24-hour day takes
            // 96 samples; a day shortened or lengthened by a zone shift takes fewer or more.
            val onSeconds = (dayStart until dayEnd step 900L).count { stateAt(it) == "on" } * 900L
            val row = obj(
                "local_day" to day.toString(),
                "mean" to null,
                "min" to null,
                "max" to null,
                "samples" to (dayEnd - dayStart) / period + 1L,
            )
            if (rollup == "hourly") row.put("on_seconds", onSeconds)
            array.put(row)
            day = day.plusDays(1)
        }
        return array
    }
}
