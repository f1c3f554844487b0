/*
 * Shows the assistant's conversation history as one scrolling list, driven by an AssistantState
 * and raw JSONObject rows. From top to bottom the list holds an optional error card, the
 * Active/Archive filter chips, then either loading placeholders or an empty message, and then one
 * card per conversation. Tapping a card passes its JSONObject to onOpen. The chips only read
 * includeArchived and call showArchived, so which rows appear depends on the state.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.EmptyState
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import org.json.JSONObject

@Composable
fun AssistantHistory(state: AssistantState, onOpen: (JSONObject) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().testTag("assistant-history-list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // Shown only for non-blank error text. A non-blank error also suppresses the empty-state
        // message below, so the two never appear together.
        if (state.error.isNotBlank()) item { ErrorCard(state.error, state::retry) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both chips reflect the single includeArchived flag, so exactly one is selected
                // at any time.
                FilterChip(
                    selected = !state.includeArchived,
                    onClick = { state.showArchived(false) },
                    label = { Text("Active") }
                )
                FilterChip(
                    selected = state.includeArchived,
                    onClick = { state.showArchived(true) },
                    label = { Text("Archive") }
                )
            }
        }
        // Loading wins over the empty check: an empty list while loading shows five skeleton rows,
        // not the empty message. Conversation cards below are emitted whether or not loading is
        // set.
        if (state.loading) {
            item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AgentSkeletonRows(5)
            } }
        } else if (state.conversations.isEmpty() && state.error.isBlank()) {
            item { EmptyState("No conversations", "Start a chat to create intelligence.") }
        }
        // Keys come from each row's id string so Compose keeps item identity across updates.
        // LazyColumn rejects a key used twice.
        items(state.conversations, key = { it.str("id") }) { conversation ->
            SurfaceCard(Modifier.testTag("assistant-conversation-${conversation.str("id")}"), onClick = { onOpen(conversation) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(conversation.str("title", "Conversation"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // optBoolean gives false when "running" is absent, so the pill needs an
                    // explicit true value.
                    if (conversation.optBoolean("running")) StatusPill("Working")
                }
                Text(conversation.str("last_message_preview", "Open conversation"), color = muted, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                // Archived wins: archived_ts of 5 with origin "agent" shows only the archived
                // label. A missing archived_ts reads as 0, so the origin check runs instead.
                if (conversation.optLong("archived_ts") > 0) SmallLabel("Archived · read only")
                else if (conversation.str("origin", "user") != "user") SmallLabel("${conversation.str("origin").words()} · read only")
                // Independent of the labels above, so it can appear alongside either one.
                if (conversation.optJSONObject("offsite") != null) SmallLabel("In the offsite archive")
            }
        }
    }
}

/** Grey placeholder rows while the conversation list loads. */
@Composable
internal fun AgentSkeletonRows(count: Int) {
    // Each box is 64dp tall; spacing between the boxes comes from the caller's Column.
    repeat(count) {
        Box(Modifier.fillMaxWidth().height(64.dp).background(RgColors.surface2, RgShapes.lg))
    }
}
