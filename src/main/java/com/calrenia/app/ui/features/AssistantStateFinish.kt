package com.calrenia.app.ui.features

import com.calrenia.app.data.Gateway

// Cleanup after a stream ends. A failed unsubscribe is ignored so the rest still runs.
internal suspend fun AssistantState.finish(old: Int?, finishedGeneration: Int) {
    // Old subscription is dropped before any reload, so a refresh never runs while it is still
    // attached.
    try { old?.let { gateway.unsubscribe(it) } } catch (e: Throwable) {}
    // Only the generation that still owns the conversation may reload it, clear its draft,
    // or drain follow-ups onto it.
    if (finishedGeneration == generation) {
        refreshList()
        refreshChat()
    }
    // Checked again after the refreshes, because a newer stream may take the generation while they
    // run.
    if (finishedGeneration == generation) {
        text = ""
        tools = emptyMap()
        drainFollowup()
    }
}
