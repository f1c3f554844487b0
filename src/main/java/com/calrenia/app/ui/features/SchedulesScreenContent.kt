/*
 * Draws the schedules screen as a vertical run of sections inside the caller's column, driven by
 * plain values and Compose state holders passed to the constructor. Content reads those holders on
 * each recomposition to choose between error cards, a loading card, an empty state and the
 * sections, which appear in a fixed order. Retry taps and the automations switch write back into
 * the shared holders. The row, result and editor cards also receive holders, so changes made there
 * recompose this screen.
 */
package com.calrenia.app.ui.features

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.EmptyState
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.LoadingCard
import com.calrenia.app.ui.SectionTitle
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.theme.RgSwitch
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

/**
 * A null watch, backup or review hides its whole section. The MutableState parameters come from
 * the caller and are only read or updated here, never created.
 */
internal class SchedulesScreenContent(
    private val diaryAvailable: Boolean,
    private val watch: LightWatch?,
    private val backup: Instant?,
    private val automations: List<HaAutomation>,
    private val zoneLabel: String?,
    private val selected: JSONObject?,
    private val error: MutableState<String>,
    private val revision: MutableIntState,
    private val reviewError: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val reviewLoading: MutableState<Boolean>,
    private val operatorLoading: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val review: MutableState<ReviewSchedule?>,
    private val assistantAvailable: MutableState<Boolean>,
    private val result: MutableState<JSONObject?>,
    private val zone: ZoneId,
    private val conversationId: MutableState<String>,
    private val conversationTitle: MutableState<String>,
    private val confirmation: MutableState<Pair<JSONObject, String>?>,
    private val busy: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
    private val editor: MutableState<Boolean>,
    private val onOpenReview: (() -> Unit),
    private val currentReviewTime: Instant,
    private val aiSettings: MutableState<JSONObject?>,
    private val onOpenGrow: (() -> Unit)?,
    private val reviewUrl: MutableState<String>,
    private val gateway: Gateway,
    private val context: Context,
    private val showAutomations: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // Retry on either error card only increments revision, so any reload happens wherever that
        // counter is observed, and both cards share one retry path.
        if (error.value.isNotBlank()) ErrorCard(error.value) { revision.intValue++ }
        if (reviewError.value.isNotBlank()) ErrorCard(reviewError.value) { revision.intValue++ }

        // Shown only while a load runs and nothing is on screen yet: with loading true but two
        // rows already present, the card is skipped and the existing rows stay visible.
        if (diaryAvailable && (loading.value || reviewLoading.value || operatorLoading.value) && rows.value.isEmpty() && review.value == null) {
            LoadingCard()
        }
        // Needs diaryAvailable false and every source empty and idle. When the diary is available
        // this never shows, even with no rows.
        if (!diaryAvailable && !loading.value && !reviewLoading.value && !operatorLoading.value && watch == null && backup == null && automations.isEmpty()) {
            EmptyState(
                "No schedules found",
                "Looked for assistant schedules, plant review, tent light windows, the next Home Assistant backup and Home Assistant automations.",
                Icons.Outlined.EventNote,
            )
        }

        if (diaryAvailable && assistantAvailable.value) {
            SectionTitle("Assistant schedules")
            // Hidden while loading or while an error is shown, so a failed fetch leaves the list
            // empty without claiming nothing is scheduled.
            if (!loading.value && rows.value.isEmpty() && error.value.isBlank()) {
                Text("No assistant tasks scheduled. Tap + to add one.", color = muted)
            }
            // A null zoneLabel drops the zone name in parentheses.
            Text(
                if (zoneLabel == null) "Assistant times use your Home Assistant time zone."
                else "Assistant times use your Home Assistant time zone ($zoneLabel).",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The last response shows whenever result holds a value, even when the assistant section
        // above is hidden.
        result.value?.let { response ->
            SurfaceCard {
                ResultCard(response, result)
            }
        }
        // Rows draw whether or not the assistant header is shown, and every card gets the same
        // shared holders for selection, confirmation, editor and busy state.
        rows.value.forEach { schedule ->
            SurfaceCard {
                ScheduleRowContent(schedule, zoneLabel, zone, conversationId, conversationTitle, confirmation, busy, selectedId, editor)
            }
        }
        review.value?.let { currentReview ->
            SectionTitle("Plant review")
            SurfaceCard {
                ReviewCard(currentReview, onOpenReview, currentReviewTime, aiSettings)
            }

        }
        watch?.let { lights ->
            SectionTitle("Tent lights")
            if (lights.missingInputs.isNotEmpty()) SurfaceCard { MissingInputsCard(lights) }
            // Disabled lights stay listed but are drawn at 55 percent opacity.
            lights.lights.forEach { row -> SurfaceCard(if (row.disabled) Modifier.alpha(0.55f) else Modifier) { LightCard(row) } }
            // The Grow link appears only when the caller supplies onOpenGrow.
            onOpenGrow?.let { open -> TextButton(onClick = open) { Text("Open Grow for full tent status") } }
        }
        if (diaryAvailable) {
            SectionTitle("Operator updates")
            SurfaceCard { OperatorUpdatesCard(reviewUrl, gateway, context) }
        }
        backup?.let { nextBackup -> SectionTitle("Home Assistant backup"); SurfaceCard { BackupCard(nextBackup) } }
        if (automations.isNotEmpty()) {
            SectionTitle("Home Assistant automations")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show Home Assistant automations", modifier = Modifier.weight(1f))
                // The switch writes straight into showAutomations, which decides below whether the
                // automation cards draw.
                RgSwitch(
                    checked = showAutomations.value,
                    onCheckedChange = { showAutomations.value = it },
                    contentDescription = "Show Home Assistant automations",
                )
            }
            if (showAutomations.value) {
                automations.forEach { automation -> SurfaceCard { AutomationCard(automation) } }
            }
        }
        // The fallback editor card needs four things: the editor open, a non-blank selectedId, no
        // selected object and loading finished. For example, with selectedId set but selected
        // still null after loading, this card shows.
        if (editor.value && selectedId.value.isNotBlank() && selected == null && !loading.value) {
            SurfaceCard { EditorCard(editor, selectedId) }
        }
        // Drawn last, the progress bar shows whenever busy is set, whatever else is visible.
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

}
