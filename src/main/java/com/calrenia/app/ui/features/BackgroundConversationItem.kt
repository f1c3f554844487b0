/*
 * Renders one conversation message inside a caller's Column: a role label, the message text or a
 * status placeholder, and a time line only when the row carries one.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.ui.str
import org.json.JSONObject

internal class BackgroundConversationItem(private val row: JSONObject) {

    @Composable
    fun ColumnScope.Content() {
        // Any role other than "user", including a missing one, is labelled ASSISTANT.
        SmallLabel(if (row.str("role") == "user") "TASK" else "ASSISTANT")
        Text(row.str("content").ifBlank {
            if (row.str("turn_status") == "running") "Assistant is replying" else "No message content."
        })
        // optLong gives 0 for a missing or non-numeric "ts", so such rows show no time line.
        if (row.optLong("ts") > 0) {
            Text(prettyTime(row.optLong("ts")), color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
