package com.calrenia.app.data

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** A month of events bucketed by local day, with an optional notice. */
data class DiaryCalendarMonth(
    val month: YearMonth,
    val zoneId: ZoneId,
    val events: List<DiaryCalendarEvent>,
    /** Whether [events] covers the whole month. */
    val complete: Boolean,
    /** Notice covering this month; null when none. */
    val notice: String?,
) {
    /**
     * Built once at construction using zoneId; each day keeps the events' list order, and empty
     * days have no key.
     */
    val eventsByDate: Map<LocalDate, List<DiaryCalendarEvent>> =
        events.groupBy { it.dateIn(zoneId) }
}
