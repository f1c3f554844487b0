/*
 * Shows the review prompt under a "REVIEW FOCUS" label, reading the shared review state on each
 * composition so assigning a new JSONObject to it redraws the text.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrenia.app.ui.SmallLabel
import com.calrenia.app.ui.str
import org.json.JSONObject

internal class ReviewFocus(private val review: MutableState<JSONObject>) {

    @Composable
    fun ColumnScope.Content() {
        SmallLabel("REVIEW FOCUS")
        Text(
            review.value.str("prompt"),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
