package com.calrenia.app.core.net

import org.json.JSONObject

/** Hands one event payload to a subscription's callback. */
internal suspend fun subscribeNowSub(
    callback: (JSONObject) -> Unit,
    body: JSONObject,
    memorize: Boolean,
    wire: Int,
) {
    // Runs on the caller's coroutine, and any exception from callback propagates.
    callback(body)
}
