/*
 * Lists the newest part of the configuration history: a heading, then for each entry a title, a
 * status pill when the status is not blank, and a formatted time when an epoch-second date can be
 * read. Because history.value is read during composition, replacing the list redraws it.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.prettyTime
import org.json.JSONObject

@Composable
internal fun ColumnScope.OperatorHistoryContent(
    history: MutableState<List<JSONObject>>,
) {
    SmallLabel("RECENT CONFIGURATION HISTORY")
    // Only the first ten entries are shown; an empty list leaves just the heading.
    val visibleHistory = history.value.take(10)
    for (entry in visibleHistory) {
        Text(text = operatorText(ProposalPresentation.historyTitle(entry)))
        val status = ProposalPresentation.status(entry).takeIf { it.isNotBlank() }
        if (status != null) {
            StatusPill(status)
        }
        val date = ProposalPresentation.dateEpochSecond(entry)
        if (date != null) {
            Text(text = prettyTime(date), style = MaterialTheme.typography.bodySmall, color = muted)
        }
    }
}
