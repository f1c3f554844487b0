package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.calrenia.app.data.Placement
import com.calrenia.app.data.Subject
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType

/**
 * Body of the location card. Subjects and placements are read through State, so the path is
 * recomputed from their current values each time this body runs.
 */
internal class PlantDetailLocationSection(
    private val id: String,
    private val subject: Subject,
    private val move: MutableState<Boolean>,
    private val subjects: State<List<Subject>>,
    private val placements: State<Map<String, List<Placement>>>,
    private val noun: String,
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**
     * LOCATION card
     */
    override fun invoke(
        SurfaceCard: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Under mask 0x11, the pattern 0x10 means the caller reports no change. If the composer
        // also allows skipping, the previous output is kept and nothing below runs.
        if ((`$changed` and 0x11 == 0x10) && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        // Trace markers are written only while a trace is recording. Every start here is paired
        // with the end at the bottom, so any new early return placed after this point must also
        // end the trace.
        if (isTraceInProgress()) {
            traceEventStart(
                -952423095, `$changed`, -1,
                "com.calrenia.app.ui.plants.PlantDetailScreen.<anonymous>.<anonymous> (PlantsScreens.kt:535)"
            )
        }
        SmallLabel(text = "Location", composer = `$composer`, `$changed` = 0x6)
        // A blank path means the subject has no placement to show. The "Not placed" fallback and
        // the muted colour both test the same blank value, so they always agree.
        val path = locationPath(
            id,
            subjects.value,
            placements.value
        )
        Text(
            text = path.ifBlank { "Not placed" },
            modifier = Modifier,
            color = if (path.isBlank()) muted else ink,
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
        Text(
            text = (("Added " + formatDate(subject.createdTs))),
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
        // Click handler is remembered per move state and opens the move picker.
        `$composer`.startReplaceGroup(1749866618)
        // The click lambda is rebuilt only on first composition (slot still Empty) or when a
        // different move state object is passed. Otherwise the same instance is reused, so the
        // button keeps a stable onClick.
        val invalid = `$composer`.changed(move)
        var onMove = `$composer`.rememberedValue()
        if (invalid || onMove == Composer.Empty) {
            onMove = { move.value = true }
            `$composer`.updateRememberedValue(onMove)
        }
        `$composer`.endReplaceGroup()
        // Enabled is true xor isArchived, so the move button works only while the subject is not
        // archived.
        OutlinedButton(
            onClick = onMove as () -> Unit,
            modifier = Modifier.testTag("plant-move"),
            enabled = true.xor(subject.isArchived),
            shape = RgShapes.sm,
            border = null,
            colors = null,
            elevation = null,
            contentPadding = null,
            interactionSource = null,
            content = rememberComposableLambda(
                1618592187, true, {
                    // Button label row: an 18 dp icon, a 7 dp gap, then "Move " plus the noun. For
                    // example, noun "plant" gives "Move plant".
                    it: RowScope,
                    `$composer`: Composer,
                    `$changed`: Int,
                    ->
                    if ((`$changed` and 0x11 == 0x10) && `$composer`.skipping) {
                        `$composer`.skipToGroupEnd()
                        return@rememberComposableLambda
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1618592187, `$changed`, -1,
                            "com.calrenia.app.ui.plants.PlantDetailScreen.<anonymous>.<anonymous>.<anonymous> (PlantsScreens.kt:540)"
                        )
                    }
                    Icon(
                        imageVector = Icons.Outlined.MyLocation,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.Unspecified,
                        composer = `$composer`,
                        `$changed` = 0x1b0,
                        `$default` = 0x8
                    )
                    Spacer(modifier = Modifier.width(7.dp), composer = `$composer`, `$changed` = 0x6)
                    Text(
                        text = (("Move " + noun)),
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
                        style = RgType.uiButton,
                        composer = `$composer`,
                        `$changed` = 0x0,
                        `$changed1` = 0x0,
                        `$default` = 0xfffe
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                },
                `$composer`, 0x36
            ),
            composer = `$composer`,
            `$changed` = 0x30000030,
            `$default` = 0x1f0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
