package com.calrenia.app.ui.grow.charts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Handles one scrub gesture: a press sets the scrub position, a horizontal drag keeps
 * updating it and clears it once the drag ends.
 */
internal suspend fun AwaitPointerEventScope.scrubGesture(state: ScrubState) {
    // requireUnconsumed = false starts a scrub even when another handler already consumed the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    state.x = down.position.x

    // Moves before touch slop still update the position, so the marker follows the finger from the
    // start.
    val drag = awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ ->
        change.consume()
        state.x = change.position.x
    }

    if (drag == null) {
        // A plain tap keeps the position; a vanished, still pressed or consumed pointer clears it.
        val cancelled = currentEvent.changes.firstOrNull { it.id == down.id }
        if (cancelled == null || cancelled.pressed || cancelled.isConsumed) {
            state.x = null
        }
    } else {
        horizontalDrag(drag.id) { change ->
            change.consume()
            state.x = change.position.x
        }
        // Clears the position whether the drag ended by lift or by cancellation.
        state.x = null
    }
}
