package com.calrenia.app.ui.plants

import com.calrenia.app.data.GrowthPhase
import java.time.LocalDate

/** Current growth-stage age for a single plant. */
data class PhaseSummary(val phase: GrowthPhase, val since: LocalDate, val day: Long) {
    val phaseLabel: String get() = phaseName(phase)
    /**
     * Renders as, for example, "Bloom · day 12".
     */
    val label: String get() = "${phaseLabel} · day $day"
}
