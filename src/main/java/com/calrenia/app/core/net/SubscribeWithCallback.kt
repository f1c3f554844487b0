/*
 * Passes a subscription request and its callback to subscribeNow, returning its Int result.
 */
package com.calrenia.app.core.net

import org.json.JSONObject

internal suspend fun HaConnection.subscribeWithCallback(
    type: String,
    body: JSONObject,
    memorize: Boolean,
    callback: (JSONObject) -> Unit,
): Int = subscribeNow(type, body, memorize, callback)
