/*
 * Shows a subject's growth phase by taking the first of three cases that applies. The first is a
 * computed PhaseSummary, the second is the phase text from the subject's attributes, and the last
 * is a placeholder asking for a lifecycle entry. A harvest date line follows whenever one is
 * recorded, whichever phase case was shown.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.calrenia.app.data.Subject
import com.calrenia.app.ui.RgFormat
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.theme.RgType

@Composable
internal fun ColumnScope.PlantDetailPhaseSection(phase: PhaseSummary?, subject: Subject) {
    SmallLabel("Phase")
    // The summary wins even when attrPhase is also set, so attrPhase appears only when phase is
    // null.
    if (phase != null) {
        Text(phase.phaseLabel, color = phaseTone(phase.phase).color, style = MaterialTheme.typography.titleMedium)
        Text("Day " + phase.day + " · since " + RgFormat.date(phase.since), style = RgType.monoSmall)
    } else if (subject.attrPhase.isNotBlank()) {
        Text(attributeLabel(subject.attrPhase), color = ink, style = MaterialTheme.typography.titleMedium)
        Text(
            "From the plant details. Add a lifecycle entry to start counting days.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Text("No recorded phase", color = muted, style = MaterialTheme.typography.titleMedium)
        Text(
            "Add a lifecycle entry for this plant to start a phase.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // An empty or whitespace-only harvestDate hides this line.
    if (subject.harvestDate.isNotBlank()) {
        Text(
            "Harvest date · " + displayDate(subject.harvestDate),
            modifier = Modifier.testTag("plant-harvest-date"),
            style = RgType.monoSmall,
        )
    }
}
