package com.calrenia.app.data

import org.json.JSONObject

private suspend fun DemoGateway.emitSubscribeEvent(
    onEvent: (JSONObject) -> Unit,
) {
    // Emits exactly one event whose "a" and "c" entries are empty objects.
    onEvent(
        obj(
            "a" to JSONObject(),
            "c" to JSONObject(),
        ),
    )
}
