/*
 * Loads and displays the recorded history of one entity over 1, 7 or 30 days. The screen's effect
 * calls loadHistory, which tries the Chronicle series call (paged raw rows, or one daily rollup)
 * and, when allowed, falls back to gateway.history. Either path produces a LoadedHistory holding
 * on/off switch points, numeric chart points or plain text states. The screen renders the first
 * non-empty kind in that order. Shared helpers format current values and durations and page raw
 * rows by timestamp.
 */
package com.calrenia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.calrenia.app.data.EntityState
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.HistoryPoint
import com.calrenia.app.ui.grow.charts.ChartMath
import com.calrenia.app.ui.grow.charts.SeriesPoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * Home Assistant readings above this count are averaged into time buckets so the chart stays near
 * this many points.
 */
private const val MAX_HA_POINTS = 1_500

/**
 * Also sent as the request "limit" in historyArgs; pagedRawRows treats any page shorter than this
 * as the last one.
 */
const val RAW_PAGE_SIZE = 2_000

/**
 * Caps raw paging at this many fetches, so at most 20,000 rows are requested before the result is
 * marked truncated.
 */
const val RAW_MAX_PAGES = 10

/**
 * Entities in these domains count as on/off whatever their current state text is.
 */
private val ON_OFF_DOMAINS = setOf("switch", "binary_sensor", "input_boolean")

/**
 * Formats the current state for display. Missing, unknown or unavailable states show a dash, and
 * non-numeric text is returned unchanged. Whole numbers drop decimals and other numbers get one
 * decimal, or two for kPa. For example "21.0" becomes "21", "21.46" becomes "21.5", and 1.234 kPa
 * becomes "1.23". The default locale picks the decimal separator.
 */
fun metricValue(item: JSONObject): String {
    if (!item.optBoolean("available", true) || item.str("state") in listOf("unknown", "unavailable", "")) {
        return "—"
    }
    val state = item.str("state")
    val number = state.toDoubleOrNull() ?: return state
    // "NaN" and "Infinity" parse as doubles, so this catches them.
    if (!number.isFinite()) return "—"
    // Truncating to Long and comparing back is how whole numbers are detected.
    val whole = number.toLong()
    return if (number == whole.toDouble()) {
        whole.toString()
    } else {
        String.format(Locale.getDefault(), if (item.str("unit") == "kPa") "%.2f" else "%.1f", number)
    }
}

/**
 * True for a listed domain or for any entity whose state is literally "on" or "off", so a
 * "sensor." entity currently reading "on" is treated as a switch.
 */
fun isOnOffEntity(
    entityId: String,
    state: String,
): Boolean =
    entityId.substringBefore('.') in ON_OFF_DOMAINS ||
        state == "on" ||
        state == "off"

/**
 * Case-insensitive mapping to 1.0 or 0.0; any other text gives null and is dropped by both point
 * builders.
 */
private fun onOffValue(state: String): Double? =
    when (state.lowercase(Locale.ROOT)) {
        "on", "open", "true" -> 1.0
        "off", "closed", "false" -> 0.0
        else -> null
    }

/**
 * Reads the text state from "str" and the time from "ts", where a missing ts becomes 0. Output is
 * sorted by time whatever the row order was.
 */
fun onOffPoints(rows: List<JSONObject>): List<SeriesPoint> =
    rows.mapNotNull { row -> onOffValue(row.str("str"))?.let { SeriesPoint(row.optLong("ts").toDouble(), it) } }.sortedBy { it.ts }

fun haOnOffPoints(series: List<HistoryPoint>): List<SeriesPoint> =
    series.mapNotNull { point -> onOffValue(point.state)?.let { SeriesPoint(point.ts, it) } }.sortedBy { it.ts }

/**
 * Returns total seconds in "on" spans and the number of on/off transitions between consecutive
 * spans, within the start to end window. Span lengths below zero count as zero. Adjacent spans
 * with the same state are not counted as a change.
 */
fun onOffSummary(
    points: List<SeriesPoint>,
    startTs: Long,
    endTs: Long,
): Pair<Long, Int> {
    val spans = ChartMath.switchSpans(points, startTs.toDouble(), endTs.toDouble())
    val seconds = spans.filter { it.on }.sumOf { (it.endTs - it.startTs).coerceAtLeast(0.0) }.toLong()
    val changes = spans.zipWithNext().count { (first, last) -> first.on != last.on }
    return seconds to changes
}

/**
 * Whole minutes only, with seconds truncated and negatives clamped to 0. For example 59 gives "0
 * min", 3600 gives "1 h", and 5430 is 90 minutes, giving "1 h 30 min".
 */
fun durationText(seconds: Long): String {
    val totalMinutes = seconds.coerceAtLeast(0) / 60
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
        hours == 0L -> "$totalMinutes min"
        minutes == 0L -> "$hours h"
        else -> "$hours h $minutes min"
    }
}

/**
 * Pages through raw rows by timestamp. fetch(cursor) returns rows from the cursor onward, and the
 * next cursor is the last row's ts. Returns the merged rows and whether the result was cut short.
 * The cut happens when a full page ends on the same timestamp it started at, since paging could
 * not advance, or after maxPages full pages.
 */
suspend fun pagedRawRows(
    start: Long,
    pageSize: Int = RAW_PAGE_SIZE,
    maxPages: Int = RAW_MAX_PAGES,
    fetch: suspend (Long) -> List<JSONObject>,
): Pair<List<JSONObject>, Boolean> {
    val merged = mutableListOf<JSONObject>()
    var cursor = start
    var skipAtCursor = 0
    repeat(maxPages) {
        val rows = fetch(cursor)
        // Rows at the cursor timestamp were already kept from the previous page.
        val fresh =
            rows.filter { row ->
                if (skipAtCursor > 0 && row.optLong("ts") == cursor) {
                    skipAtCursor--
                    false
                } else {
                    true
                }
            }
        merged.addAll(fresh)
        // A short page means the source had no more rows, so the result is complete.
        if (rows.size < pageSize) return merged to false
        val last = rows.last().optLong("ts")
        // A full page that never moved past the cursor would be fetched forever, so stop and
        // report truncation.
        if (last <= cursor) return merged to true
        cursor = last
        // The next fetch starts at this timestamp and will repeat its rows. For example, two kept
        // rows at ts 500 make the next page's first two ts-500 rows be dropped.
        skipAtCursor = merged.count { row -> row.optLong("ts") == last }
    }
    return merged to true
}

/**
 * x is in epoch seconds, either the reading time or local midnight of a daily row. min, max and
 * samples default to describing a single reading.
 */
private data class ClimatePoint(
    val x: Double,
    val value: Double,
    val label: String,
    val min: Double = value,
    val max: Double = value,
    val samples: Long = 1,
)

private enum class HistorySource { Chronicle, HomeAssistant }

/**
 * The builders fill at most one of switchPoints and points. startTs and endTs are the requested
 * window in epoch seconds, used for the on/off summary.
 */
private data class LoadedHistory(
    val source: HistorySource,
    val points: List<ClimatePoint>,
    val states: List<Pair<String, Long>>,
    val rowCount: Int,
    val truncated: Boolean = false,
    val switchPoints: List<SeriesPoint> = emptyList(),
    val startTs: Long = 0,
    val endTs: Long = 0,
)

/**
 * Accepts only JSON numbers; numeric strings, NaN and infinities give null.
 */
private fun JSONObject.numericValue(key: String): Double? =
    (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

/**
 * Uses the "mean" rollup value, else the raw "num". When "local_day" is present, x is that day's
 * epoch day times 86,400 seconds. Otherwise x is "ts". Rows with no value, or with an unparsable
 * day, are skipped. Output is ascending by x.
 */
private fun List<JSONObject>.historyPoints(): List<ClimatePoint> =
    mapNotNull { row ->
        val value = row.numericValue("mean") ?: row.numericValue("num") ?: return@mapNotNull null
        val day = row.str("local_day")
        val x =
            if (day.isNotBlank()) {
                runCatching { LocalDate.parse(day).toEpochDay() * 86_400.0 }.getOrNull()
            } else {
                row.numericValue("ts")
            } ?: return@mapNotNull null
        ClimatePoint(
            x = x,
            value = value,
            label = day.ifBlank { prettyTime(x.toLong()) },
            min = row.numericValue("min") ?: value,
            max = row.numericValue("max") ?: value,
            samples = row.optLong("samples", 1).coerceAtLeast(1),
        )
    }.sortedBy { it.x }

private fun List<HistoryPoint>.haHistoryPoints(
    startSeconds: Long,
    endSeconds: Long,
): List<ClimatePoint> {
    // Keeps only readings with a finite numeric value, sorted by time.
    val valid = mapNotNull { point -> point.value?.takeIf(Double::isFinite)?.let { point.ts.toDouble() to it } }.sortedBy { it.first }

    fun point(
        timestamp: Double,
        value: Double,
    ) = ClimatePoint(timestamp, value, prettyTime(timestamp.toLong()))
    // Small series are plotted reading by reading.
    if (valid.size <= MAX_HA_POINTS) return valid.map { (timestamp, value) -> point(timestamp, value) }
    // The bucket width spreads the window over about MAX_HA_POINTS buckets, never narrower than a
    // minute. 30 days is 2,592,000 / 1500 = 1728 s. 24 hours gives 57.6 s, which is raised to 60.
    val bucketSize = max(60.0, (endSeconds - startSeconds) / MAX_HA_POINTS.toDouble())
    // Each non-empty bucket becomes one point at the bucket's start time, with the mean, min, max
    // and count of its readings. Sorting the keys keeps time order.
    return valid
        .groupBy { (timestamp, _) -> ((timestamp - startSeconds) / bucketSize).toLong() }
        .toSortedMap()
        .map { (bucket, pairs) ->
            val values = pairs.map { it.second }
            ClimatePoint(
                x = startSeconds + bucket * bucketSize,
                value = values.average(),
                label = prettyTime((startSeconds + bucket * bucketSize).toLong()),
                min = values.min(),
                max = values.max(),
                samples = values.size.toLong(),
            )
        }
}

private fun readingNumber(value: Double): String = String.format(Locale.getDefault(), "%.2f", value)

/**
 * Plots values against time, with max, middle and min labels on the left and the first and last
 * labels underneath. Expects a non-empty list: first(), minOf and maxOf throw on an empty one, and
 * the screen only calls this with points present.
 */
@Composable
private fun HistoryChart(
    points: List<ClimatePoint>,
    unit: String,
    byDay: Boolean,
) {
    val min = points.minOf { it.value }
    val max = points.maxOf { it.value }
    val range = max - min
    val startX = points.first().x
    val endX = points.last().x
    // The median gap between consecutive points (upper median for even counts), ignoring zero
    // gaps; 0 when there are none.
    val typicalSpacing =
        points.zipWithNext { left, right -> right.x - left.x }.filter { it > 0 }.sorted().let { gaps -> gaps.getOrNull(gaps.size / 2) } ?: 0.0
    // Gaps wider than this break the line. Daily data breaks when a day is missing (over 1.6
    // days). Otherwise the limit is the larger of 15 minutes and three times the usual spacing:
    // 10-minute readings break after 30 minutes, and 1-minute readings after 15.
    val gapThreshold = if (byDay) 86_400.0 * 1.6 else kotlin.math.max(15 * 60.0, typicalSpacing * 3.0)
    val chartDescription =
        "${points.size} readings, ${readingNumber(min)} to ${readingNumber(max)} $unit. " +
            "From ${points.first().label} to ${points.last().label}."
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SmallLabel(if (unit.isBlank()) "Recorded value" else "Value ($unit)")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.height(150.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // The midpoint is taken as two halves so that max + min cannot overflow to
                // infinity for very large values.
                listOf(max, max / 2.0 + min / 2.0, min).forEach { value ->
                    Text(
                        readingNumber(value),
                        color = muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Canvas(
                Modifier
                    .weight(1f)
                    .height(150.dp)
                    .semantics { contentDescription = chartDescription },
            ) {
                // Three gridlines at top, middle and bottom line up with the three axis labels.
                for (index in 0..2) {
                    val y = size.height * index / 2f
                    drawLine(dividerColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                }
                val line = Path()
                points.forEachIndexed { index, point ->
                    val x =
                        if (endX == startX) {
                            size.width / 2f
                        } else {
                            ((point.x - startX) / (endX - startX) * size.width).toFloat()
                        }
                    // Position within the value range, from 0 at min to 1 at max. A flat series
                    // sits at mid-height. If max - min overflowed to infinity, the halved form
                    // gives the same ratio without overflowing.
                    val relativeValue =
                        if (max == min) {
                            0.5
                        } else if (range.isFinite() && !range.isNaN()) {
                            (point.value - min) / range
                        } else {
                            ((point.value / 2.0) - (min / 2.0)) / ((max / 2.0) - (min / 2.0))
                        }
                    // Canvas y grows downward, so the ratio is inverted to put higher values
                    // nearer the top.
                    val y = ((1 - relativeValue.coerceIn(0.0, 1.0)) * size.height).toFloat()
                    // Starting a new subpath after a long gap leaves a visible break rather than a
                    // line across missing data.
                    if (index == 0 || point.x - points[index - 1].x > gapThreshold) {
                        line.moveTo(x, y)
                    } else {
                        line.lineTo(x, y)
                    }
                    // Dots are drawn only for sparse series.
                    if (points.size < 40) {
                        drawCircle(forest, 3.dp.toPx(), Offset(x, y))
                    }
                }
                drawPath(
                    line,
                    forest,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                points.first().label,
                Modifier.weight(1f),
                color = muted,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                points.last().label,
                Modifier.weight(1f),
                color = muted,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Chronicle-only variant for an item that already carries entity_id, label, state, unit and
 * available fields.
 */
@Composable
fun ClimateHistoryScreen(
    gateway: Gateway,
    item: JSONObject,
    onBack: () -> Unit,
) = SensorHistoryScreen(gateway, item, useHomeAssistantHistory = false, onBack)

/**
 * Builds the item from the gateway's live entity state, rebuilt whenever that entity changes, and
 * allows Home Assistant history as a fallback.
 */
@Composable
fun ClimateHistoryScreen(
    gateway: Gateway,
    entityId: String,
    label: String,
    onBack: () -> Unit,
) {
    val entities by gateway.entities.collectAsState()
    val entity = entities[entityId]
    val item = remember(entity, entityId, label) { entityItem(entityId, label, entity) }
    SensorHistoryScreen(gateway, item, useHomeAssistantHistory = true, onBack)
}

/**
 * Without a known entity the item reads as unavailable, so metricValue shows a dash. The label
 * falls back to the friendly name, then to the id.
 */
private fun entityItem(
    entityId: String,
    label: String,
    entity: EntityState?,
): JSONObject =
    JSONObject()
        .put("entity_id", entityId)
        .put("label", label.ifBlank { entity?.friendlyName ?: entityId })
        .put("state", entity?.state ?: "unavailable")
        .put("unit", entity?.attrString("unit_of_measurement").orEmpty())
        .put("available", entity?.isAvailable ?: false)

/**
 * Holds the chosen period, the loaded result, a loading flag, an error message and a retry
 * counter. A background load fills them, and the body shows one result kind.
 */
@Composable
private fun SensorHistoryScreen(
    gateway: Gateway,
    item: JSONObject,
    useHomeAssistantHistory: Boolean,
    onBack: () -> Unit,
) {
    BackHandler { onBack() }
    val session by gateway.session.collectAsState()
    val entityId = item.str("entity_id")
    // Only the period survives recreation; the loaded history is fetched again.
    var days by rememberSaveable { mutableIntStateOf(1) }
    var history by remember { mutableStateOf<LoadedHistory?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incremented by the error card's retry; as an effect key, each increment restarts the load.
    var retry by remember { mutableIntStateOf(0) }
    val chronicleAvailable = session.isDemo || session.diaryAvailable
    val onOff = isOnOffEntity(entityId, item.str("state"))
    // Changing any key cancels the running load and starts a new one. On failure the previous
    // history is kept and still shown below the error card.
    LaunchedEffect(entityId, days, retry, chronicleAvailable, onOff) {
        loading = true
        try {
            history = loadHistory(gateway, entityId, days, useHomeAssistantHistory, chronicleAvailable, onOff)
            error = null
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.message?.takeIf(String::isNotBlank) ?: "Could not load the history."
        } finally {
            loading = false
        }
    }
    val unit = item.str("unit")
    ScreenColumn {
        PageHeader(item.str("label", "Sensor history"), entityId, onBack)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(1 to "24 hours", 7 to "7 days", 30 to "30 days").forEach { (value, label) ->
                FilterChip(selected = days == value, onClick = { days = value }, label = { Text(label) })
            }
        }
        SurfaceCard { SettingValue("Current value", "${metricValue(item)} $unit".trim()) }
        error?.let { ErrorCard(it) { retry++ } }
        val shown = history
        // Branch order decides the view: loading, then on/off summary, then chart, then text
        // states, then the empty message.
        if (loading) {
            LoadingCard()
        } else if (shown == null) {
            // Nothing loaded yet; a load error is shown above.
        } else if (shown.switchPoints.isNotEmpty()) {
            // Integer percent, truncated. For example 21,600 s on out of 86,400 gives 25%. The
            // total is at least 1 so the division cannot fail.
            val (onSeconds, changes) = onOffSummary(shown.switchPoints, shown.startTs, shown.endTs)
            val totalSeconds = (shown.endTs - shown.startTs).coerceAtLeast(1)
            SurfaceCard {
                SettingValue("Time on", "${durationText(onSeconds)} (${onSeconds * 100 / totalSeconds}%)")
                SettingValue("Changes", changes.toString())
                SettingValue("Period", durationText(shown.endTs - shown.startTs))
            }
            val sourceText = if (shown.source == HistorySource.HomeAssistant) " from Home Assistant history" else ""
            Text(
                "${shown.switchPoints.size} recorded states$sourceText. Times shown in your phone’s time zone.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            if (shown.truncated) {
                Text(
                    "Showing the first ${String.format(Locale.getDefault(), "%,d", shown.rowCount)} readings in this period.",
                    color = amber,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (shown.points.isNotEmpty()) {
            // Chronicle data over more than one day uses daily styling for the gap threshold,
            // title and caption.
            val daily = shown.source == HistorySource.Chronicle && days > 1
            SurfaceCard {
                Text(chartTitle(shown, daily), style = MaterialTheme.typography.titleMedium)
                HistoryChart(shown.points, unit, daily)
            }
            Text(
                chartCaption(shown, daily),
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            if (shown.truncated) {
                Text(
                    "Showing the first ${String.format(Locale.getDefault(), "%,d", shown.rowCount)} readings in this period. The time axis shows the available range.",
                    color = amber,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (shown.states.isNotEmpty()) {
            SectionTitle("Recorded states")
            // At most 50 states, in the order the loader built them.
            shown.states.take(50).forEach { (state, time) ->
                SurfaceCard { Text("$state ${prettyTime(time)}") }
            }
        } else {
            EmptyState(
                "No history for this period",
                if (useHomeAssistantHistory) {
                    "Home Assistant has no recorded history for this entity in this period."
                } else {
                    "Enable this sensor in Home Assistant’s Chronicle settings to record history."
                },
                Icons.AutoMirrored.Outlined.ShowChart,
            )
        }
    }
}

/**
 * The window runs from now minus the given number of days to now, in epoch seconds. Chronicle is
 * tried when available, or always when Home Assistant history is not allowed, in which case its
 * errors propagate. If the Home Assistant load fails too, the earlier Chronicle error is thrown in
 * its place.
 */
private suspend fun loadHistory(
    gateway: Gateway,
    entityId: String,
    days: Int,
    useHomeAssistantHistory: Boolean,
    diaryAvailable: Boolean,
    onOff: Boolean = false,
): LoadedHistory {
    val now = System.currentTimeMillis() / 1000
    val start = now - days * 86_400L
    var chronicleError: Exception? = null
    if (diaryAvailable || !useHomeAssistantHistory) {
        try {
            // On/off entities always take raw rows, so each state change stays a separate row.
            val daily = days > 1 && !onOff
            val (rows, truncated) =
                if (!daily) {
                    pagedRawRows(start) { from ->
                        gateway.call("chronicle/series", historyArgs(entityId, now, daily, from))?.asObjects().orEmpty()
                    }
                } else {
                    // The daily rollup is a single request and is never marked truncated.
                    gateway.call("chronicle/series", historyArgs(entityId, now, daily, start))?.asObjects().orEmpty() to false
                }
            val chronicle = buildChronicle(rows, truncated, onOff, start, now)
            // An empty Chronicle result falls back to Home Assistant history when that is allowed.
            if (chronicle.points.isNotEmpty() || chronicle.states.isNotEmpty() || !useHomeAssistantHistory) {
                return chronicle
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (!useHomeAssistantHistory) throw cause
            chronicleError = cause
        }
    }
    return try {
        loadHomeAssistantHistory(gateway, entityId, start, now, onOff)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        throw chronicleError ?: cause
    }
}

/**
 * Requests the window in milliseconds and builds the result on the Default dispatcher. Switch
 * points take precedence over chart points. Text states are kept only when there are no chart
 * points, and only for non-numeric readings other than unavailable, unknown or empty, newest
 * first.
 */
private suspend fun loadHomeAssistantHistory(
    gateway: Gateway,
    entityId: String,
    start: Long,
    now: Long,
    onOff: Boolean,
): LoadedHistory =
    withContext(Dispatchers.Default) {
        val data =
            gateway.history(
                listOf(entityId),
                start * 1000,
                now * 1000,
            )[entityId].orEmpty()
        val switches = if (onOff) haOnOffPoints(data) else emptyList()
        val points = if (switches.isNotEmpty()) emptyList() else data.haHistoryPoints(start, now)
        val states =
            if (points.isEmpty()) {
                data
                    .filter { it.value == null && it.state !in setOf("unavailable", "unknown", "") }
                    .sortedByDescending { it.ts }
                    .map { it.state to it.ts.toLong() }
            } else {
                emptyList()
            }
        LoadedHistory(
            source = HistorySource.HomeAssistant,
            points = points,
            states = states,
            rowCount = data.size,
            switchPoints = switches,
            startTs = start,
            endTs = now,
        )
    }

/**
 * Text states come from every row with a non-blank "str", reversed from row order and independent
 * of whether switch or chart points were built.
 */
private fun buildChronicle(
    rows: List<JSONObject>,
    truncated: Boolean,
    onOff: Boolean,
    start: Long,
    now: Long,
): LoadedHistory {
    val switches = if (onOff) onOffPoints(rows) else emptyList()
    val points = if (switches.isNotEmpty()) emptyList() else rows.historyPoints()
    val states =
        rows
            .filter { it.str("str").isNotBlank() }
            .map { it.str("str") to it.optLong("ts") }.asReversed()
    return LoadedHistory(
        source = HistorySource.Chronicle,
        points = points,
        states = states,
        rowCount = rows.size,
        truncated = truncated,
        switchPoints = switches,
        startTs = start,
        endTs = now,
    )
}

/**
 * Times are epoch seconds; the limit is RAW_PAGE_SIZE for daily and raw requests alike.
 */
private fun historyArgs(
    entityId: String,
    now: Long,
    daily: Boolean,
    start: Long,
) = JSONObject()
    .put("entity_id", entityId)
    .put("start_ts", start)
    .put("end_ts", now)
    .put("rollup", if (daily) "daily" else "raw")
    .put("limit", RAW_PAGE_SIZE)

private fun chartTitle(
    history: LoadedHistory,
    daily: Boolean,
): String =
    when {
        daily -> "Daily averages"
        // A point with more than one sample shows that Home Assistant readings were
        // bucket-averaged.
        history.source == HistorySource.HomeAssistant && history.points.any { it.samples > 1 } ->
            "Averaged readings"
        else -> "Recorded readings"
    }

private fun chartCaption(
    history: LoadedHistory,
    daily: Boolean,
): String {
    // Total underlying readings; more samples than points means averaging took place.
    val samples = history.points.sumOf { it.samples }
    return when {
        daily ->
            "${history.points.size} daily averages from $samples samples, using your Home Assistant’s local dates."
        history.source == HistorySource.HomeAssistant && samples > history.points.size ->
            "${history.points.size} averages of $samples readings from Home Assistant history. Times shown in your phone’s time zone; breaks indicate gaps in the record."
        history.source == HistorySource.HomeAssistant ->
            "${history.points.size} readings from Home Assistant history. Times shown in your phone’s time zone; breaks indicate gaps in the record."
        else ->
            "${history.points.size} recorded readings. Times shown in your phone’s time zone; breaks indicate gaps in the record."
    }
}

/**
 * One label and value row; the value is right-aligned and gets slightly more width (1.2 versus 1).
 */
@Composable
private fun SettingValue(
    label: String,
    value: String,
) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
) {
    Text(label, modifier = Modifier.weight(1f), color = muted, style = MaterialTheme.typography.bodyMedium)
    Text(value, modifier = Modifier.weight(1.2f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
}
