package com.calrenia.app.core.net

import com.calrenia.app.data.CommandPolicy
import org.json.JSONObject

suspend fun HaConnection.dispatchCall(type: String, data: JSONObject): Any? {
    awaitReady()
    if (CommandPolicy.isDiary(type)) requireAdmin()
    // Read after awaitReady so the send targets the ready generation.
    val epoch = generation.get()
    val result = sendRaw(type, data, epoch, timeoutFor(type))
    // AI config replies also refresh the limits.
    if (type == "grow_diary/config/get_ai" || type == "grow_diary/config/set_ai") applyLimits(result, epoch)
    return result
}
