package com.calrenia.app.ui.features

// Unsubscribes an ended headless turn's channel, then refreshes the list and, when needed, the open chat.
internal suspend fun AssistantState.endHeadlessSubscription(handle: Int?, conversationId: String) {
    // Runs even when disconnected, and a failure here never blocks the refresh below.
    if (handle != null)  runCatching { gateway.unsubscribe(handle) }

    if (!connected) return
    refreshList()
    // The ended turn's chat may be open; re-pull it unless a live turn owns it.
    if (id == conversationId && !live) {
        refreshChat()

        drainFollowup()
    }
}
