/*
 * Renders an ACTIVITY label followed by at most the last 30 events, each as its message text plus
 * its time when one is present.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.OperatorActivityContent(
    events: List<JSONObject>,
) {
    SmallLabel("ACTIVITY")
    // takeLast keeps list order: with 45 events, indexes 15 to 44 show, and an empty list leaves
    // only the label.
    for (event in events.takeLast(30)) {
        // Dots become spaces, so a kind of job.started reaches words as job started.
        val kind = str(event, "kind").replace('.', ' ')
        Text(
                operatorText(str(event, "message", words(kind))),
                style =
                        MaterialTheme.typography.bodyMedium)
        if (event.optLong("ts") > 0) {
            Text(
                    prettyTime(event.optLong("ts")),
                    color = muted,
                    style =
                            MaterialTheme.typography.bodySmall,
            )
        }
    }
}
