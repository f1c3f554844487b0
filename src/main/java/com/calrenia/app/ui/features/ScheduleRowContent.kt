/*
 * Renders one schedule, held as a JSON object, as a title with an enable switch, its instruction,
 * a status pill for its cadence, next and last run lines, any error, and action buttons. It
 * changes no data itself: each control only writes to the MutableState holders the caller passes
 * in. The switch, Run now and delete set confirmationState to the row paired with an action word
 * for the caller to confirm. Edit and Open conversation instead set the selection or conversation
 * states directly. Most controls are disabled while busyState is true.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.muted
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgSwitch

import java.time.ZoneId

import org.json.JSONObject

@Composable
internal fun ColumnScope.ScheduleRowContent(
    row: JSONObject,
    zoneLabel: String?,
    zone: ZoneId,
    conversationIdState: MutableState<String>,
    conversationTitleState: MutableState<String>,
    confirmationState: MutableState<Pair<JSONObject, String>?>,
    busyState: MutableState<Boolean>,
    selectedIdState: MutableState<String>,
    editorState: MutableState<Boolean>
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = str(row, "title", "Schedule"),
            modifier = Modifier.weight(1.0f),
            style = MaterialTheme.typography.titleLarge
        )
        // optBoolean yields false when "enabled" is missing or not a boolean, so such a row shows
        // the switch off and is labelled Paused.
        val enabled = row.optBoolean("enabled")
        RgSwitch(
            checked = enabled,
            // Toggling is not applied directly; it is queued for confirmation.
            onCheckedChange = { checked ->
                confirmationState.value = row to if (checked) "enable" else "disable"
            },
            enabled = !busyState.value,
            contentDescription = "Schedule " + str(row, "title", "Schedule")
        )
    }
    Text(
        text = str(row, "instruction"),
        color = muted
    )
    val kind = str(row, "kind")
    // Example: kind "daily", daily_time "08:30" and zoneLabel "UTC" give "Daily at 08:30 UTC", and
    // a null zoneLabel drops the suffix. Any other kind, including a missing one, falls through to
    // "One time".
    val baseText = if (kind == "daily") {
        "Daily at ${str(row, "daily_time")}${zoneLabel?.let { " $it" }.orEmpty()}"
    } else if (kind == "interval") {
        // optInt gives 0 when the field is absent, which would read "Every 0 minutes".
        val intervalMinutes = row.optInt("interval_minutes")
        "Every $intervalMinutes minutes"
    } else {
        "One time"
    }
    val text = if (!row.optBoolean("enabled")) {
        "Paused · $baseText"
    } else {
        baseText
    }
    StatusPill(text)
    // The next run is shown only for enabled rows, matching the Paused prefix above.
    if (row.optBoolean("enabled")) {
        Text(
            text = "Next · ${scheduleTime(str(row, "next_run_local"), zone, zoneLabel)}",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The last-run line appears only once last_run_local is non-blank.
    if (!str(row, "last_run_local").isBlank()) {
        val s = "Last · ${scheduleTime(str(row, "last_run_local"), zone, zoneLabel)} · ${words(str(row, "last_status"))}"
        val bodySmall = MaterialTheme.typography.bodySmall
        Text(
            text = s,
            color = muted,
            style = bodySmall
        )
    }
    if (!str(row, "last_error").isBlank()) {
        val error = MaterialTheme.colorScheme.error
        Text(
            text = str(row, "last_error"),
            color = error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    val spacedBy = Arrangement.spacedBy(8.dp)
    Row(
        modifier = Modifier,
        horizontalArrangement = spacedBy,
        verticalAlignment = Alignment.Top
    ) {
        // Besides the busy check, this stays disabled while last_status is "running", so a run in
        // progress cannot be queued again.
        OutlinedButton(
            onClick = {
                confirmationState.value = row to "run_now"
            },
            enabled = !busyState.value && str(row, "last_status") != "running"
        ) {
            Text("Run now")
        }
        // Edit skips confirmation. The selected id is written before the editor flag, so the
        // editor opens with this row chosen.
        TextButton(
            onClick = {
                selectedIdState.value = str(row, "id")
                editorState.value = true
            },
            enabled = !busyState.value
        ) {
            Text("Edit")
        }
        IconButton(
            onClick = {
                confirmationState.value = row to "delete"
            },
            enabled = !busyState.value
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete schedule ${str(row, "title", "Schedule")}"
            )
        }
    }
    // Shown only for rows linked to a conversation. Unlike the other controls, it is not disabled
    // by busyState.
    if (!str(row, "conversation_id").isBlank()) {
        TextButton(
            onClick = {
                conversationIdState.value = str(row, "conversation_id")
                conversationTitleState.value = str(row, "title")
            }
        ) {
            Text("Open conversation")
        }
    }
}
