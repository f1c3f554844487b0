package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes

/**
 * Reading value during composition makes the caller recompose when the flag changes.
 */
private fun chatHeaderFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setChatHeaderFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Strip listing notes that were not sent: the notes-list note (listNote) and the
// dropped follow-up notes (droppedFollowupNotes). Blank and duplicate entries are
// skipped, and nothing is shown when no notes remain.
@Composable
private fun AssistantNotSentNotices(state: AssistantState) {
    // listNote goes first and distinct() keeps the first copy, so a follow-up note that matches it
    // shows once, at the top.
    val notes = listOf(state.listNote)
        .plus(state.droppedFollowupNotes)
        .filter { it.isNotBlank() }
        .distinct()
    if (notes.isEmpty()) return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp)
            .heightIn(max = 128.dp)
            .testTag("assistant-not-sent"),
        shape = RgShapes.lg,
        color = RgColors.surface2
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the label take the leftover width, which keeps the dismiss
                // button at the row's end.
                Text(
                    "Not sent",
                    color = RgColors.amber,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = state::dismissNotSent,
                    modifier = Modifier.testTag("assistant-not-sent-dismiss")
                ) {
                    dismissButtonLabel()
                }
            }
            // Capped at 64dp and scrollable so a long list stays inside the outer 128dp limit
            // without pushing the header and its dismiss button out of view.
            Column(
                modifier = Modifier
                    .heightIn(max = 64.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                notes.forEach { note ->
                    Text(note, color = RgColors.amber, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
