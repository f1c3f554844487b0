package com.calrenia.app.ui.features

import androidx.compose.runtime.MutableIntState
import com.calrenia.app.ui.arr
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

// Bumps the revision whenever an event reports a change to conversations.
internal class BackgroundConversationCollector(
    private val revision: MutableIntState
) : FlowCollector<JSONObject> {

    override suspend fun emit(event: JSONObject) {
        // Matches on the array's serialized text, so any kind merely containing "conversations" as
        // a substring also bumps the revision.
        val kinds = event.arr("kinds").toString()
        if (kinds.contains("conversations")) {
            revision.intValue += 1
        }
    }
}
