/*
 * Emits up to three pills into a flow row. The kind pill always appears, the phase pill only when
 * a phase summary is passed, and a warning-toned "Archived" pill only for archived subjects.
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
internal fun FlowRowScope.PlantPillsContent(subject: Subject, phase: PhaseSummary?) {
    RgPill(kindName(subject.kind))
    // The phase pill takes its label from the summary and its tone from the summary's phase.
    if (phase != null) RgPill(phase.label, phaseTone(phase.phase))
    if (subject.isArchived) RgPill("Archived", RgTone.Warn)
}
