package com.calrenia.app.ui.grow

import com.calrenia.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Watches session changes. The first emission only records the baseline.
 *
 * If demo mode or the server address changed, the state of the previous session is reset. When the
 * session is online and either the endpoint changed or it was offline before, charts and indicators
 * are refreshed.
 */
internal class WatchSessionCollector<T>(
    private val before: Ref.ObjectRef<Session?>,
    private val viewModel: GrowViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Session> {
    override suspend fun emit(value: Session) {
        val prev = before.element
        // Stored before the null check so the first emission becomes the next baseline.
        before.element = value

        if (prev == null) return

        val endpointChanged = prev.isDemo != value.isDemo || prev.serverUrl != value.serverUrl
        if (endpointChanged) viewModel.resetForNewSession()
        // After an endpoint change, refresh even if already online; the reset cleared old state.
        val becameOnline = viewModel.isOnline(value) && (endpointChanged || !viewModel.isOnline(prev))
        if (becameOnline) {
            viewModel.refreshCharts()
            // Launched so emit does not wait for the poll.
            scope.launch { viewModel.loadIndicators() }
        }
    }
}
