package com.calrenia.app.ui.features

import java.time.Instant

/**
 * State of the scheduled background review.
 */
data class ReviewSchedule(
    /** The background work is enabled. */
    val enabled: Boolean,
    /** A background pass is happening this very minute. */
    val running: Boolean,
    /** How often it runs (minutes). */
    val intervalMinutes: Int,
    /** When it last ran. Null until it has run. */
    val lastRun: Instant?,
    /** When it next runs. Null if unknown. */
    val nextRun: Instant?,
    /** When the last result arrived. Null if there is none yet. */
    val lastResult: Instant?,
    /** What went wrong last time. */
    val lastError: String,
)
