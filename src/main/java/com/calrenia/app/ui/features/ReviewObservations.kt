/*
 * Lists the outcome, findings and note from the review's "last_result" object, with a fallback
 * line when nothing was recorded; reading the shared review state means replacing that object
 * recomposes the whole list.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrenia.app.ui.StatusPill
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.str
import org.json.JSONObject

internal class ReviewObservations(private val review: MutableState<JSONObject>) {

    @Composable
    fun ColumnScope.Content() {
        val result = review.value.obj("last_result")
        Text("Latest observations", style = MaterialTheme.typography.titleLarge)
        if (result.str("outcome").isNotBlank()) {
            StatusPill(words(result.str("outcome")))
        }
        val findings = result.arr("findings")
        // Each array entry becomes its own line, in array order.
        for (index in 0 until findings.length()) {
            Text(findings.optString(index), style = MaterialTheme.typography.bodyLarge)
        }
        if (result.str("note").isNotBlank()) {
            Text(result.str("note"), color = muted)
        }
        // The fallback needs both an empty findings array and a blank note, so a result that has
        // only an outcome still reports no new observations.
        if (findings.length() == 0 && result.str("note").isBlank()) {
            Text("No new observations were recorded.", color = muted)
        }
    }
}
