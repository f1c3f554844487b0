package com.calrenia.app.alerts

/** Requests permission to post notifications. */
interface NotificationPermissionRequest {
    /**
     * The outcome isn't returned to the caller.
     */
    fun request()
}
