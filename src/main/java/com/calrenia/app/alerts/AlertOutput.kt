package com.calrenia.app.alerts

/** One side effect requested by [AlertController] and dispatched to an [AlertSink]. */
sealed class AlertOutput {
    /** Create or update the resident platform notification for this stable key. */
    data class Post(val alert: Alert) : AlertOutput()
    /** Remove the resident notification for its stable condition key. */
    data class Clear(val id: String) : AlertOutput()
}
