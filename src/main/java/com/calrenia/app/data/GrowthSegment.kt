/*
 * Holds a growth phase, its start and end dates, and its source event id.
 */
package com.calrenia.app.data

import java.time.LocalDate

data class GrowthSegment(
    val phase: GrowthPhase,
    val start: LocalDate,
    val endExclusive: LocalDate,
    val sourceEventId: String,
)
