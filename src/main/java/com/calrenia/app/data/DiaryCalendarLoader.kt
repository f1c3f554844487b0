/*
 * Loads paged diary records through the gateway and turns them into either one calendar month or a
 * plant growth history. Both public loaders run on Dispatchers.Default and share the pages helper,
 * which asks for fixed-size pages by offset, keeps the first row seen for each id, and records
 * issues that mark the result incomplete. loadMonth keeps events inside the month and subject,
 * while loadGrowth loads plants first, then lifecycle and milestone events up to the month end.
 * Incomplete results carry a user-facing message; complete ones carry null.
 */
package com.calrenia.app.data

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class DiaryCalendarLoader(
    private val gateway: Gateway,
    private val pageSize: Int = 500,
    private val maxPages: Int = 20,
) {
    init {
        // These bounds keep the largest offset at 99 * 500 = 49,500.
        require(pageSize in 1..500)
        require(maxPages in 1..100)
    }

    private enum class Issue { LIMIT, REPEATED_PAGE, MALFORMED_ROW }

    private data class Paged<T>(val values: List<T>, val issues: Set<Issue>) {
        val complete get() = issues.isEmpty()
    }

    private suspend fun <T> pages(
        command: String,
        parameters: JSONObject,
        parse: (JSONObject) -> T?,
        id: (T) -> String,
    ): Paged<T> {
        // Insertion order follows arrival, and putIfAbsent keeps the first copy when a later page
        // repeats an id.
        val values = LinkedHashMap<String, T>()
        val issues = mutableSetOf<Issue>()
        repeat(maxPages) { page ->
            coroutineContext.ensureActive()
            // The string round trip builds a fresh object, so adding limit and offset never
            // changes the caller's parameters.
            val request = JSONObject(parameters.toString())
                .put("limit", pageSize)
                .put("offset", page * pageSize)
            // A non-array response aborts the whole load instead of yielding a partial result.
            val rows = gateway.call(command, request) as? JSONArray ?: throw ApiException(
                "bad_response",
                "The server returned an unreadable calendar page. Please retry.",
            )
            val before = values.size
            // Rows beyond pageSize are never parsed; the LIMIT branch below reports them.
            for (index in 0 until minOf(rows.length(), pageSize)) {
                val value = rows.optJSONObject(index)?.let(parse)
                if (value == null) issues += Issue.MALFORMED_ROW else values.putIfAbsent(id(value), value)
            }
            when {
                // The order matters: an oversized page means truncation, and a short page is the
                // last one. A full page that adds no new id, such as 500 rows all seen before,
                // means the offset is not advancing.
                rows.length() > pageSize -> {
                    issues += Issue.LIMIT
                    return Paged(values.values.toList(), issues)
                }
                rows.length() < pageSize -> return Paged(values.values.toList(), issues)
                values.size == before -> {
                    issues += Issue.REPEATED_PAGE
                    return Paged(values.values.toList(), issues)
                }
            }
        }
        // Every one of the maxPages pages came back full, so more rows may remain.
        issues += Issue.LIMIT
        return Paged(values.values.toList(), issues)
    }

    suspend fun loadMonth(
        month: YearMonth,
        zoneId: ZoneId,
        subjectId: String? = null,
    ): DiaryCalendarMonth = withContext(Dispatchers.Default) {
        // Start is clamped to 0 and end is the month's last second; for a month wholly before
        // 1970, end < start.
        val start = month.atDay(1).atStartOfDay(zoneId).toEpochSecond().coerceAtLeast(0L)
        val end = month.plusMonths(1).atDay(1).atStartOfDay(zoneId).toEpochSecond() - 1L
        if (end < start) return@withContext DiaryCalendarMonth(month, zoneId, emptyList(), true, null)
        val subject = subjectId?.trim()?.takeIf(String::isNotEmpty)
        val parameters = JSONObject().put("start_ts", start).put("end_ts", end).put("include_provisional", false)
        if (subject != null) parameters.put("subject_id", subject)
        val page = pages("event/list", parameters, ::parseDiaryCalendarEvent, DiaryCalendarEvent::id)
        val current = currentCalendarEvents(page.values)
        // Events must fall in the window, include the subject, and have a local date in this
        // month. A dateIn failure counts as outside.
        val visible = current.filter { event ->
            event.ts in start..end && (subject == null || subject in event.subjectIds) &&
                runCatching { YearMonth.from(event.dateIn(zoneId)) == month }.getOrDefault(false)
        }
        DiaryCalendarMonth(
            month, zoneId, visible, page.complete,
            if (page.complete) null else
                "This month is incomplete. Some entries could not be loaded; the shown counts cover only the available entries. Refresh or choose a plant to narrow the view.",
        )
    }

    suspend fun loadGrowth(
        month: YearMonth,
        zoneId: ZoneId,
        today: LocalDate = LocalDate.now(zoneId),
        subjectId: String? = null,
    ): DiaryGrowthHistory = withContext(Dispatchers.Default) {
        val subject = subjectId?.trim()?.takeIf(String::isNotEmpty)
        val plants = pages(
            "subject/list",
            JSONObject().put("kind", "plant").put("archived", true),
            ::parseDiaryCalendarPlant,
            DiaryCalendarPlant::id,
        )
        // The kind is checked again here rather than relying on the server filter.
        val filteredPlants = plants.values.filter { it.kind == "plant" && (subject == null || it.id == subject) }
        val end = month.plusMonths(1).atDay(1).atStartOfDay(zoneId).toEpochSecond() - 1L
        // With no plants, or a month ending before 1970, no event requests are sent.
        val eventPages = if (filteredPlants.isEmpty() || end < 0L) emptyList() else listOf("lifecycle", "milestone")
            .map { type ->
                pages(
                    "event/list",
                    JSONObject().put("type", type).put("start_ts", 0).put("end_ts", end).put("include_provisional", false)
                        .apply { if (subject != null) put("subject_id", subject) },
                    ::parseDiaryCalendarEvent,
                    DiaryCalendarEvent::id,
                )
            }
        // When no event pages were loaded, all() is true, so completeness rests on the plants
        // alone.
        val complete = plants.complete && eventPages.all { it.complete }
        // Latest earliest timestamp among incomplete pages; events at or before it are dropped.
        val ceiling = eventPages.filterNot(Paged<*>::complete).maxOfOrNull { page ->
            page.values.minOfOrNull(DiaryCalendarEvent::ts) ?: Long.MAX_VALUE
        }
        // A single malformed event row discards all events, so timelines are never built from
        // partly parsed records.
        val events = if (Issue.MALFORMED_ROW in eventPages.flatMap(Paged<*>::issues)) {
            emptyList()
        } else {
            eventPages.flatMap { it.values }
                .filter { it.ts <= end && (ceiling == null || it.ts > ceiling) }
        }
        DiaryGrowthHistory(
            month, zoneId, buildGrowthTimelines(month, zoneId, today, filteredPlants, events), complete,
            if (complete) null else
                "Growth history is incomplete. Earlier stages or plants may be missing; lines are shown only where the loaded records establish a phase. Refresh or choose a plant to narrow the view.",
        )
    }
}
