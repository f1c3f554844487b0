/*
 * Undoes foreground tracking when its effect leaves composition. It removes the lifecycle
 * observer, calls leave on the state only when leaveOnExit is set, and marks the owner as neither
 * in the foreground nor visible.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ForegroundObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val leaveOnExit: Boolean,
    private val state: AssistantState,
    private val foregroundOwner: Any,
    private val effortState: AssistantEffortState,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        if (leaveOnExit) state.leave()
        state.setForeground(foregroundOwner, false)
        effortState.setVisible(
            foregroundOwner,
            false,
        )
    }
}
