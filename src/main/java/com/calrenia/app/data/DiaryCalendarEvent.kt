package com.calrenia.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** One diary event as the calendar shows it. */
data class DiaryCalendarEvent(
    val id: String,
    val type: String,
    val title: String = "",
    val body: String = "",
    /** Occurrence time (unix seconds). */
    val ts: Long,
    /** Ids of the subjects this event is about. */
    val subjectIds: Set<String> = emptySet(),
    val subtype: String = "",
    val stage: String? = null,
    val status: String = "",
    val deletedTs: Long? = null,
    /** Id of the event this one supersedes; null when none. */
    val supersedes: String? = null,
) {
    /** Local calendar day the occurrence falls on, in [zoneId]. */
    fun dateIn(zoneId: ZoneId): LocalDate =
        Instant.ofEpochSecond(ts).atZone(zoneId).toLocalDate()
}
