/*
 * How one live stream attempt finished: ended, failed, or camera unavailable.
 */
package com.calrenia.app.ui.grow.cameras

internal enum class StreamOutcome {
    Ended,
    Failed,
    Unavailable,
}
