/*
 * Summarises automatic-review state from the shared review JSON and turns taps into requests by
 * writing shared state: "run" or "cancel" into action, and true into editor. The card does no work
 * itself; whatever observes action and editor carries the request out, and busy disables the
 * buttons meanwhile. The title, pill and buttons are chosen again from the review object on each
 * composition.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.prettyTime
import org.json.JSONObject

internal class ReviewStatusCard(
    private val editor: MutableState<Boolean>,
    private val review: MutableState<JSONObject>,
    private val action: MutableState<String>,
    private val busy: MutableState<Boolean>
) {

    @Composable
    fun ColumnScope.Content() {
        Icon(Icons.Outlined.Spa, contentDescription = null, modifier = Modifier.size(32.dp), tint = forest)
        Text(
            when {
                // "running" is tested before "enabled", so a run in progress is shown even when
                // reviews are disabled.
                review.value.optBoolean("running") -> "Reviewing…"
                review.value.optBoolean("enabled") -> "Enabled"
                else -> "Disabled"
            },
            style = MaterialTheme.typography.titleLarge
        )
        StatusPill(
            when {
                review.value.optBoolean("running") -> "Review in progress"
                // A missing "interval_minutes" reads as 60, so {"enabled":true} shows "Every 60
                // minutes".
                review.value.optBoolean("enabled") -> "Every ${review.value.optInt("interval_minutes", 60)} minutes"
                else -> "Automatic reviews paused"
            }
        )
        // optLong gives 0 when "last_run_ts" is absent, and that 0 is passed to prettyTime as is.
        Text(
            "Last review · ${prettyTime(review.value.optLong("last_run_ts"))}",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
        // While running, only Cancel is offered; otherwise Review now needs both not busy and
        // enabled, so a disabled review cannot be started from this card.
        if (review.value.optBoolean("running")) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedButton(
                onClick = { action.value = "cancel" },
                enabled = !busy.value
            ) { Text("Cancel run") }
        } else {
            Button(
                onClick = { action.value = "run" },
                enabled = !busy.value && review.value.optBoolean("enabled")
            ) { Text("Review now") }
        }
        if (!review.value.optBoolean("enabled")) {
            Text(
                "Enable reviews in Review settings to run one now.",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Settings stay reachable while reviews are disabled, since the hint above sends the user
        // there; only busy blocks them.
        TextButton(onClick = { editor.value = true }, enabled = !busy.value) {
            Text("Review settings")
        }
    }
}
