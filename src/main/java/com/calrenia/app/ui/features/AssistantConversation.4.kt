package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors

// The assistant header row: back or history navigation, the title, the read-only
// note, the overflow menu and the new-conversation button.
@Composable
private fun AssistantChatHeader(
    state: AssistantState,
    history: Boolean,
    historySubject: String?,
    compact: Boolean,
    onBack: (() -> Unit)?,
    onHistory: () -> Unit,
    onNewConversation: () -> Unit,
    onArchive: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = 4.dp)
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact: a single back control — inside the list it goes back to search,
        // otherwise it goes back to the conversation list.
        if (compact) {
            // In history mode this is onBack, which may be null; a compact history view with no
            // onBack then shows no navigation control at all.
            val compactAction = if (history) onBack else onHistory
            if (compactAction != null) {
                IconButton(
                    onClick = compactAction,
                    modifier = Modifier.testTag(if (history) "assistant-back" else "assistant-history"),
                ) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        if (history) "Back to search" else "Back to conversations",
                    )
                }
            }
        } else {
        // History ↔ back: while a conversation is open the icon opens its list,
        // inside the list it returns to the conversation.
        if (onBack != null && !history) {
            // The separate back button appears only outside history. Inside the list, the history
            // button below turns into the back arrow instead.
            IconButton(onClick = onBack, modifier = Modifier.testTag("assistant-back")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back to search")
            }
        }
        IconButton(onClick = onHistory, modifier = Modifier.testTag("assistant-history")) {
            Icon(
                if (history) Icons.AutoMirrored.Outlined.ArrowBack else Icons.Outlined.Menu,
                if (history) "Back to conversation" else "Conversation history",
            )
        }
        }
        // The weight(1f) makes this column take the leftover width, so the overflow and
        // new-conversation buttons stay at the end of the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
            // The subject branch must come before the plain history branch. A null historySubject
            // with a subjectId still gets the generic per-plant title.
            val title = when {
                history && state.subjectId != null ->
                    if (historySubject != null) "Conversations about $historySubject"
                    else "Conversations for this plant"
                history -> "Conversations"
                // A missing conversation or title yields an empty string, which suppresses the
                // title Text below.
                state.id.isNotBlank() ->
                    state.conversation?.let { it.str("title") } ?: ""
                else -> ""
            }
            if (title.isNotBlank()) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The note's precedence is offsite, then archived, then background. An offsite
            // conversation reads as offsite even if it is also archived.
            if (!history && state.readOnly) {
                Text(
                    when {
                        state.offsite != null -> "In the offsite archive · read only"
                        state.archived -> "Archived conversation · read only"
                        else -> "Background conversation · read only"
                    },
                    color = RgColors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Overflow menu, shown only while a conversation is open.
        if (!history && state.id.isNotBlank()) {
            // The Box anchors the DropdownMenu to the overflow icon's position.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.testTag("assistant-overflow"),
                ) {
                    Icon(Icons.Outlined.MoreVert, "More chat actions")
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // The label and icon flip with state.archived, so one item serves both archive
                    // and unarchive. It is disabled while state.working or state.mutating is set.
                    // Clicking closes the menu before onArchive runs.
                    DropdownMenuItem(
                        text = {
                            Text(if (state.archived) "Unarchive conversation"
                                 else "Archive conversation")
                        },
                        leadingIcon = {
                            Icon(
                                if (state.archived) Icons.Outlined.Unarchive
                                else Icons.Outlined.Archive,
                                contentDescription = null,
                            )
                        },
                        enabled = !state.working && !state.mutating,
                        onClick = {
                            menuOpen = false
                            onArchive()
                        },
                    )
                }
            }
        }
        // This button is shown in every mode, including compact and history.
        IconButton(onClick = onNewConversation, modifier = Modifier.testTag("assistant-new")) {
            Icon(Icons.Outlined.Add, "New conversation")
        }
    }
}
