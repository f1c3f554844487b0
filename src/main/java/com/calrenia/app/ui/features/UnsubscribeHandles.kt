package com.calrenia.app.ui.features

import kotlinx.coroutines.cancel

// Unsubscribes every handle, ignoring failures, then cancels the state's scope.
internal suspend fun AssistantState.unsubscribeHandles(handles: List<Int>) {
    for (handle in handles)  runCatching { gateway.unsubscribe(handle) }

    // Cancelled only after every handle has had an unsubscribe attempt.
    scope.cancel()
}
