/*
 * Adds status pills to a plant card's flow row. A phase summary gives phase and day pills in the
 * phase's tone. Without one, the plant's phase attribute is shown instead, and archived plants
 * also get a warning pill.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.calrenia.app.data.Subject
import com.calrenia.app.ui.theme.RgPill
import com.calrenia.app.ui.theme.RgTone

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlantCardTags(
    phase: PhaseSummary?,
    plant: Subject
) {
    if (phase != null) {
        val tone = phaseTone(phase.phase)
        RgPill(phase.phaseLabel, tone)
        RgPill("Day ${phase.day}", tone)
    } else {
        // A blank attribute produces no phase pill at all.
        if (plant.attrPhase.isNotBlank()) {
            RgPill(attributeLabel(plant.attrPhase))
        }
    }
    if (plant.isArchived) {
        RgPill("Archived", RgTone.Warn)
    }
}
