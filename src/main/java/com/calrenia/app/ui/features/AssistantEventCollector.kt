package com.calrenia.app.ui.features

import com.calrenia.app.ui.arr
import com.calrenia.app.ui.str
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

// An event may change the chooser's contents: re-pull the list, plus the open chat unless it is live.
internal class AssistantEventCollector(
    private val assistant: AssistantState,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // A resync re-probes, so the unsupported-turn flag is cleared.
        if (value.str("type") == "changed" && value.optBoolean("resync")) assistant.turnUnsupported = false
        // Events replayed by a reconnect resync are ignored.
        if (value.optBoolean("resync") && value.optBoolean("reconnected")) return
        // The turnUnsupported reset above also runs for reconnect replays. A chat_turn whose turn
        // fails to parse is dropped, and other types are ignored.
        when (value.str("type")) {
            "changed" -> {
                val kinds = value.arr("kinds")
                // One matching kind among several is enough to count as relevant.
                val relevant = (0 until kinds.length()).any { kinds.optString(it) in CHAT_REFRESH_KINDS }
                // Only kinds the chat list cares about trigger a refresh.
                if (!relevant) return
                // Runs for every relevant change, before the waiting check, even when the list is
                // only marked stale.
                assistant.dropExpiredQueue()
                // While nobody is looking and nothing is waiting, just mark the list stale.
                val backgrounded = !assistant.foreground.value && !assistant.live
                if (backgrounded && !assistant.hasAnyWaiting()) {
                    assistant.stale = true
                    return
                }
                assistant.refreshList()
                // Re-pull the open chat unless a live turn owns it.
                if (assistant.id.isNotBlank() && !assistant.live) {
                    assistant.refreshChat()
                    // Drained only after the open chat is re-pulled, and never while a turn is
                    // live.
                    assistant.drainFollowup()
                }
            }
            "chat_turn" -> TurnInfo.parse(value.opt("turn"))?.let(assistant::observeTurn)
        }
    }
}
