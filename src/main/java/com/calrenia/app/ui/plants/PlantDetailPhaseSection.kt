package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

import com.calrenia.app.data.Subject
import com.calrenia.app.ui.RgFormat
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.theme.RgType

/**
 * Body of the phase card. It shows exactly one of three states: the computed summary, the phase
 * from the subject's attribute, or a placeholder.
 */
internal class PlantDetailPhaseSection(
    private val phase: PhaseSummary?,
    private val subject: Subject,
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**
     * PHASE card
     */
    override fun invoke(
        SurfaceCard: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        if ((`$changed` and 0x11 == 0x10) && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1465051156, `$changed`, -1,
                "com.calrenia.app.ui.plants.PlantDetailScreen.<anonymous>.<anonymous> (PlantsScreens.kt:547)"
            )
        }
        SmallLabel(text = "Phase", composer = `$composer`, `$changed` = 0x6)
        // Copying the value into a local lets the null check smart-cast it for the rest of the
        // branch.
        val phaseValue = phase
        if (phaseValue != null) {
            // Each branch opens its own replaceable group with a distinct key. Switching branches
            // therefore replaces the content rather than reusing slots laid out by another branch.
            `$composer`.startReplaceGroup(-1588283624)
            // The label colour follows phaseTone for this phase value, not the theme ink.
            Text(
                text = phaseValue.phaseLabel,
                modifier = Modifier,
                color = phaseTone(phaseValue.phase).color,
                fontSize = TextUnit.Unspecified,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = TextUnit.Unspecified,
                textDecoration = null,
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 0x7fffffff,
                minLines = 0x1,
                onTextLayout = null,
                style = MaterialTheme.typography.titleMedium,
                composer = `$composer`,
                `$changed` = 0x0,
                `$changed1` = 0x0,
                `$default` = 0xfffa
            )
            // Example: a summary with day 12 renders as "Day 12 · since " followed by
            // RgFormat.date of its since value.
            Text(
                text = (("Day " + phaseValue.day + " · since " + RgFormat.date(phaseValue.since)))
                ,
                modifier = Modifier,
                color = Color.Unspecified,
                fontSize = TextUnit.Unspecified,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = TextUnit.Unspecified,
                textDecoration = null,
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 0x7fffffff,
                minLines = 0x1,
                onTextLayout = null,
                style = RgType.monoSmall,
                composer = `$composer`,
                `$changed` = 0x0,
                `$changed1` = 0x0,
                `$default` = 0xfffe
            )
            `$composer`.endReplaceGroup()
        } else if (subject.attrPhase.isNotBlank()) {
            // This branch is taken only when there is no summary and attrPhase is non-blank. It
            // shows no day count because there is no summary to supply day or since.
            `$composer`.startReplaceGroup(-1587985497)
            Text(
                text = attributeLabel(subject.attrPhase),
                modifier = Modifier,
                color = ink,
                fontSize = TextUnit.Unspecified,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = TextUnit.Unspecified,
                textDecoration = null,
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 0x7fffffff,
                minLines = 0x1,
                onTextLayout = null,
                style = MaterialTheme.typography.titleMedium,
                composer = `$composer`,
                `$changed` = 0x180,
                `$changed1` = 0x0,
                `$default` = 0xfffa
            )
            Text(
                text = "From the plant details. Add a lifecycle entry to start counting days.",
                modifier = Modifier,
                color = muted,
                fontSize = TextUnit.Unspecified,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = TextUnit.Unspecified,
                textDecoration = null,
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 0x7fffffff,
                minLines = 0x1,
                onTextLayout = null,
                style = MaterialTheme.typography.bodySmall,
                composer = `$composer`,
                `$changed` = 0x186,
                `$changed1` = 0x0,
                `$default` = 0xfffa
            )
            `$composer`.endReplaceGroup()
        } else {
            // This branch is reached when there is no summary and attrPhase is blank.
            `$composer`.startReplaceGroup(-1587617589)
            Text(
                text = "No recorded phase",
                modifier = Modifier,
                color = muted,
                fontSize = TextUnit.Unspecified,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = TextUnit.Unspecified,
                textDecoration = null,
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 0x7fffffff,
                minLines = 0x1,
                onTextLayout = null,
                style = MaterialTheme.typography.titleMedium,
                composer = `$composer`,
                `$changed` = 0x186,
                `$changed1` = 0x0,
                `$default` = 0xfffa
            )
            Text(
                text = "Add a lifecycle entry for this plant to start a phase.",
                modifier = Modifier,
                color = muted,
                fontSize = TextUnit.Unspecified,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = TextUnit.Unspecified,
                textDecoration = null,
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 0x7fffffff,
                minLines = 0x1,
                onTextLayout = null,
                style = MaterialTheme.typography.bodySmall,
                composer = `$composer`,
                `$changed` = 0x186,
                `$changed1` = 0x0,
                `$default` = 0xfffa
            )
            `$composer`.endReplaceGroup()
        }
        // The harvest line does not depend on the branch above. It appears in all three states
        // whenever harvestDate is non-blank.
        if (subject.harvestDate.isNotBlank()) {
            Text(
                text = (("Harvest date · " + displayDate(subject.harvestDate))),
                modifier = Modifier.testTag("plant-harvest-date"),
                color = Color.Unspecified,
                fontSize = TextUnit.Unspecified,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = TextUnit.Unspecified,
                textDecoration = null,
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 0x7fffffff,
                minLines = 0x1,
                onTextLayout = null,
                style = RgType.monoSmall,
                composer = `$composer`,
                `$changed` = 0x30,
                `$changed1` = 0x0,
                `$default` = 0xfffc
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
