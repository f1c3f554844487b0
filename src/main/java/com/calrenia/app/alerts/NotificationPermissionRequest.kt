package com.calrenia.app.alerts

/** Requests permission to post notifications. */
fun interface NotificationPermissionRequest {
    /**
     * The outcome isn't returned to the caller.
     */
    fun request()
}
