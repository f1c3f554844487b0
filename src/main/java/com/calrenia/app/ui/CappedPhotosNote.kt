/*
 * Shows a note saying only the newest photos are listed and how to reach older ones; it is tagged
 * photos-capped for UI tests.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun LazyGridItemScope.CappedPhotosNote(filterSubject: MutableState<String>) {
    // A blank or whitespace-only filter subject picks the general wording that suggests choosing a
    // plant; any other value picks the per-plant wording.
    Text(
        if (filterSubject.value.isBlank()) {
            "Showing the newest 200 photos. Choose a plant, or open an entry, to see older ones."
        } else {
            "Showing the newest 200 photos of this plant. Open an entry to see older ones."
        },
        modifier = Modifier.testTag("photos-capped"),
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
