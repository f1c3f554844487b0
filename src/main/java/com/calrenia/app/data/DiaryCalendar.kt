/*
 * Turns raw diary JSON rows into calendar events and plants. Rows with a missing id or type, or
 * with an unusable timestamp, are rejected. It then reduces the events to those still in effect
 * and derives each plant's growth-phase segments for one month. Events pass through
 * currentCalendarEvents, and phaseMarker turns confirmed lifecycle or milestone entries into
 * markers. buildGrowthTimelines then copies each marker to the plants it names, collapses markers
 * that share an instant or a day, and cuts them into segments clipped to the month, to today and
 * to the plant's archive day. Event status, type, subtype and stage strings are compared only
 * after normalized.
 */
package com.calrenia.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any value that is not a string, JSON null included, reads as an empty string, so callers only
 * need to check for emptiness.
 */
private fun JSONObject.text(key: String): String = (opt(key) as? String).orEmpty()

/**
 * Accepts only integral JSON numbers. Doubles, strings and null give null, as do negative seconds
 * and values outside the range Instant accepts.
 */
private fun JSONObject.timestamp(key: String): Long? {
    val value = when (val raw = opt(key)) {
        is Long -> raw
        is Int -> raw.toLong()
        else -> return null
    }
    return value.takeIf { it >= 0 && runCatching { Instant.ofEpochSecond(it) }.isSuccess }
}

fun parseDiaryCalendarEvent(row: JSONObject): DiaryCalendarEvent? {
    val id = row.text("id").trim()
    if (id.isEmpty()) return null
    val type = row.text("type").trim()
    if (type.isEmpty()) return null
    row.timestamp("ts") ?: return null
    // A deleted_ts that is present but unusable rejects the whole row rather than reading as not
    // deleted.
    if (!row.isNull("deleted_ts") && row.has("deleted_ts") && row.timestamp("deleted_ts") == null) return null

    // Non-string entries and blank ids are dropped, and the rest are trimmed and deduplicated, so
    // [" a ", 3, "", "a"] gives {"a"}.
    val subjectsArray = row.optJSONArray("subject_ids") ?: JSONArray()
    return DiaryCalendarEvent(
        id = id,
        type = type,
        title = row.text("title"),
        body = row.text("body"),
        ts = row.timestamp("ts")!!,
        subjectIds = (0 until subjectsArray.length())
            .mapNotNull { subjectsArray.opt(it) as? String }
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .toSet(),
        subtype = row.text("subtype"),
        stage = row.optJSONObject("data")?.text("stage")?.trim()?.takeIf(String::isNotEmpty),
        status = row.text("status"),
        deletedTs = row.timestamp("deleted_ts"),
        supersedes = row.text("supersedes").trim().takeIf(String::isNotEmpty),
    )
}

fun parseDiaryCalendarPlant(row: JSONObject): DiaryCalendarPlant? {
    val id = row.text("id").trim()
    if (id.isEmpty()) return null
    val kind = row.text("kind").trim()
    if (kind.isEmpty()) return null
    // A present but unusable archived_ts rejects the plant. A blank name falls back to the id.
    if (!row.isNull("archived_ts") && row.has("archived_ts") && row.timestamp("archived_ts") == null) return null
    return DiaryCalendarPlant(
        id = id,
        name = row.text("name").ifBlank { id },
        kind = kind,
        archivedTs = row.timestamp("archived_ts"),
    )
}

/**
 * Example: " Early-Flower" becomes "early_flower".
 */
private fun normalized(value: String): String =
    value.trim().lowercase(Locale.ROOT).replace('-', '_').replace(' ', '_')

/**
 * Events still in effect: first row per id, without deleted, superseded or rejected
 * entries and without unconfirmed imported proposals, ordered by time, then id.
 */
internal fun currentCalendarEvents(events: List<DiaryCalendarEvent>): List<DiaryCalendarEvent> {
    // Only the first row per id is kept, so a later duplicate never overrides it.
    val distinctEvents = events.distinctBy { it.id }
    // Only live events can retire another event, so a deleted event's supersedes link is ignored.
    val supersededIds = distinctEvents.filter { it.deletedTs == null }.mapNotNull { it.supersedes }.toSet()
    // Proposed rows survive unless their subtype marks them as imported. For example, status
    // "Proposed" with subtype "file-import" is dropped.
    return distinctEvents
        .filter { event ->
            event.deletedTs == null &&
                event.id !in supersededIds &&
                normalized(event.status) !in setOf("superseded", "rejected") &&
                (normalized(event.status) != "proposed" ||
                    normalized(event.subtype) !in setOf("chat_upload", "extracted", "file_import"))
        }
        .sortedWith(compareBy<DiaryCalendarEvent>({ it.ts }, { it.id }))
}

/**
 * The phase a lifecycle entry's subtype or stage names, or null when it names none.
 * Harvest, curing/drying, cloning, dormant and unknown entries give a marker without
 * a phase, which ends the current phase segment.
 */
private fun explicitPhase(value: String): PhaseMarker? = when (normalized(value)) {
    "vegetative", "veg", "vegetation", "veg_start" -> PhaseMarker(GrowthPhase.VEGETATIVE)
    "flip", "early_flower", "flowering", "flower", "flower_start", "bloom",
    "bloom_start", "mid_flower", "late_flower" -> PhaseMarker(GrowthPhase.BLOOM)
    "transplant", "transplanted", "repot", "repotted", "revegetation", "reveg",
    "re_veg", "re_vegetation" -> PhaseMarker(GrowthPhase.VEGETATIVE)
    "seed", "seedling", "germinated", "germination", "sowing", "sown" -> PhaseMarker(GrowthPhase.SEEDLING)
    "harvest", "harvested", "end", "ended", "dormant", "clone", "cloning" -> PhaseMarker(null)
    "curing", "drying" -> PhaseMarker(null)
    "unknown" -> PhaseMarker(null)
    else -> null
}

/**
 * Null when the event isn't a confirmed lifecycle/milestone entry or names no phase;
 * a marker with a null phase when its subtype and stage disagree or the stage is unreadable.
 */
private fun phaseMarker(event: DiaryCalendarEvent): PhaseMarker? {
    val lifecycleType = normalized(event.type) in setOf("lifecycle", "milestone")
    // Proposed, staged and pending entries never change a phase, even when they passed
    // currentCalendarEvents.
    if (!lifecycleType || normalized(event.status) in setOf("proposed", "staged", "pending")) return null
    val fromSubtype = explicitPhase(event.subtype)
    // An unrecognized non-blank stage gives a marker with no phase, which ends the segment. An
    // unrecognized subtype gives null and is ignored.
    val fromStage = event.stage?.takeIf { it.isNotBlank() }?.let { explicitPhase(it) ?: PhaseMarker(null) }
    if (fromSubtype != null && fromStage != null && fromSubtype.phase != fromStage.phase) {
        return PhaseMarker(null)
    }
    // When both agree or only one is set, that phase is used. For example, subtype veg with stage
    // harvest yields a marker with no phase.
    return fromStage ?: fromSubtype
}

fun buildGrowthTimelines(
    month: YearMonth,
    zoneId: ZoneId,
    today: LocalDate,
    plants: List<DiaryCalendarPlant>,
    events: List<DiaryCalendarEvent>,
): List<PlantGrowthTimeline> {
    val monthStart = month.atDay(1)
    val nextMonthStart = month.plusMonths(1).atDay(1)
    // The window ends at the earlier of the month's end and today inclusive. For April with today
    // on April 15, it ends before April 16.
    val windowEndExclusive = minOf(nextMonthStart, today.plusDays(1))

    data class Change(val ts: Long, val date: LocalDate, val phase: GrowthPhase?, val source: String)

    // Kind is compared without normalization. Duplicate plant ids keep the first row, and output
    // is ordered by lowercase name, then id.
    val plantRows = plants.filter { it.kind == "plant" }.distinctBy { it.id }.sortedWith(
        compareBy<DiaryCalendarPlant>({ it.name.lowercase(Locale.ROOT) }, { it.id }),
    )
    val plantIds = plantRows.map { it.id }.toSet()
    // Events before the month are kept, so a phase started earlier carries into the month. Events
    // whose date cannot be computed, or that fall on or after the window end, are dropped. Each
    // remaining event is copied to every listed subject that is a known plant.
    val changesByPlant = currentCalendarEvents(events)
        .mapNotNull { event -> phaseMarker(event)?.let { event to it } }
        .mapNotNull { (event, phase) ->
            runCatching { event.dateIn(zoneId) }.getOrNull()?.takeIf { it < windowEndExclusive }
                ?.let { date -> Triple(event, date, phase) }
        }
        .flatMap { (event, date, phase) -> event.subjectIds.filter(plantIds::contains).map { plantId -> plantId to Change(event.ts, date, phase.phase, event.id) } }
        .groupBy({ it.first }) { it.second }

    return plantRows.map { plant ->
        val archivedDate = plant.archivedTs?.let { ts -> runCatching { Instant.ofEpochSecond(ts).atZone(zoneId).toLocalDate() }.getOrNull() }
        // The archive day itself is excluded.
        val plantWindowEndExclusive = archivedDate?.let { minOf(windowEndExclusive, it) } ?: windowEndExclusive
        fun finishSegment(
            start: Change?,
            segmentStart: LocalDate,
            segmentEndExclusive: LocalDate,
            target: MutableList<GrowthSegment>,
            actualEndExclusive: LocalDate,
        ) {
            // Nothing is emitted when there is no start or the marker has no phase, which is how
            // harvests and conflicts end a segment.
            val phase = start?.phase ?: return
            val from = maxOf(start.date, segmentStart)
            val to = minOf(actualEndExclusive, segmentEndExclusive)
            // Clipping example: for April, BLOOM starting on March 20 with the next change on
            // April 10 gives April 1 to April 10.
            if (from.isBefore(to)) target += GrowthSegment(phase, from, to, start.source)
        }

        val segments = mutableListOf<GrowthSegment>()
        // Plants archived before the month, and months that start after today, get no segments.
        if (monthStart.isBefore(plantWindowEndExclusive)) {
            var activeStart: Change? = null
            // Markers at the same ts collapse into one that carries the smallest source id, with a
            // null phase when they disagree. After sorting by ts, associateBy keeps the last
            // marker for each date.
            val latestByDate = changesByPlant[plant.id].orEmpty().filter { it.date < plantWindowEndExclusive }.groupBy { it.ts }
                .toSortedMap().mapValues { (_, sameInstant) ->
                    val representative = sameInstant.minBy { it.source }
                    val phase = sameInstant.map { it.phase }.distinct().singleOrNull()
                    representative.copy(phase = if (phase == null) null else representative.phase)
                }.values
                .associateBy { it.date }
            // A marker that repeats the active phase is skipped, so the segment keeps its earlier
            // start. For example, VEG on March 20, BLOOM on April 5 and harvest on April 12 give
            // VEG from April 1 to April 5 and BLOOM from April 5 to April 12.
            latestByDate.values.forEach { next ->
                if (activeStart?.phase != next.phase) {
                    finishSegment(activeStart, monthStart, plantWindowEndExclusive, segments, next.date)
                    activeStart = next
                }
            }
            // Closes the last open phase at the plant's window end.
            finishSegment(activeStart, monthStart, plantWindowEndExclusive, segments, plantWindowEndExclusive)
        }
        PlantGrowthTimeline(plant, segments)
    }
}
