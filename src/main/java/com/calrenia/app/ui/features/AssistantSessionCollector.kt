package com.calrenia.app.ui.features

import com.calrenia.app.data.Phase
import com.calrenia.app.data.Session
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// A connection event re-probes limits and resyncs the open chat or loads the list.
internal class AssistantSessionCollector(
    private val assistant: AssistantState,
    private val wasConnected: Ref.BooleanRef,
) : FlowCollector<Session> {
    override suspend fun emit(value: Session) {
        // Demo sessions count as connected whatever their phase.
        if (value.phase != Phase.CONNECTED && !value.isDemo) {
            // The connection dropped: end every headless turn so none keeps waiting.
            assistant.live = false; assistant.subscription = null; wasConnected.element = false
            // The keys are copied first so endHeadless can change the map during the loop.
            assistant.headless.keys.toList().forEach { assistant.endHeadless(it, "The connection was lost.", persist = false) }
            return
        }
        // Read before the flag is set, so only the first event after a drop counts as first.
        val firstSession = !wasConnected.element
        wasConnected.element = true
        // Retried on every connect until limits load, unless a shared effort exists.
        if (assistant.sharedEffort == null && !assistant.limitsLoaded) assistant.fetchLimits()
        // An open chat that is not live resyncs on every connect, not just the first.
        if (assistant.id.isNotBlank() && !assistant.live) {
            assistant.resync()
        } else if (firstSession && assistant.id.isBlank()) {
            // First connection with no chat open: load the list now, or mark it stale until foregrounded.
            if (assistant.foreground.value) assistant.refreshList() else assistant.stale = true
        }
    }
}
