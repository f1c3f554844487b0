/*
 * Shows the assistant conversation as a lazy list: the messages, then an optional reasoning panel,
 * then an optional typing indicator. It scrolls to the newest item whenever the conversation,
 * message count, busy state or panel presence changes.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns listState, so the scroll position is kept across recompositions of this list.
 */
@Composable
private fun MessageList(
    vm: AssistantViewModel,
    messages: List<AssistantMessage>,
    scrollKey: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    busyMessageId: String?,
    busyStatus: String?,
    reasoningPanel: AssistantReasoningPanel?,
    onReasoningHiddenChange: (Boolean) -> Unit,
    onAction: (AssistantMessage, Action) -> Unit,
    onCapabilityAction: (AssistantCapabilityAction?) -> Unit,
    modifier: Modifier,
) {
    // Index of the last item: message, reasoning panel or busy indicator when shown.
    androidx.compose.runtime.LaunchedEffect(scrollKey, messages.size, busyMessageId, busyStatus, reasoningPanel != null) {
        // For example, 3 messages with a panel and a busy indicator give a count of 5, so the list
        // scrolls to index 4.
        val count = messages.size + (if (reasoningPanel != null) 1 else 0) +
            if (showsBusyIndicator(busyMessageId, busyStatus)) 1 else 0
        // An empty list is not scrolled, since there is no last item.
        if (count > 0) listState.animateScrollToItem(count - 1)
    }
    LazyColumn(
        state = listState,
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Message ids are item keys and must be unique within the list.
        items(messages, key = { it.id }) { message ->
            MessageBubble(vm, message, onAction, onCapabilityAction)
        }
        // The panel's key uses the id of the message it belongs to, so it keeps its place and
        // state while that message reasons.
        reasoningPanel?.let { panel ->
            item(key = "thinking:${panel.messageId}") {
                ThinkingPanel(
                    text = panel.text,
                    live = panel.live,
                    hidden = panel.hidden,
                    onHiddenChange = onReasoningHiddenChange,
                )
            }
        }
        if (showsBusyIndicator(busyMessageId, busyStatus)) {
            // The indicator's label depends on the busy status and on whether the panel is still
            // live.
            item { TypingIndicator(label = busyLabel(busyStatus, reasoningPanel?.live)) }
        }
    }
}
