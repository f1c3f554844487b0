package com.calrenia.app.core.net

/** Best-effort unsubscribe run through [optional]. */
internal suspend fun HaConnection.subscribeNowOptional(wire: Int, wireEpoch: Int) {
    // Routed through optional so this unsubscribe stays best-effort, unlike unsubscribe.
    optional { sendUnsubscribe(wire, wireEpoch) }
}
