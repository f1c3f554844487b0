package com.calrenia.app.alerts

/** Where alert notifications go. */
interface AlertSink {
    /**
     * clear takes only the id, so the Alert that was posted is not needed to remove it.
     */
    fun post(alert: Alert)
    fun clear(id: String)
}
