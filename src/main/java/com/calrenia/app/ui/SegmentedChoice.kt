/*
 * Draws a row of filter chips, one for each key and label pair, and reports the tapped key through
 * onSelect; the selected key is owned by the caller. If no key equals selected, no chip is
 * selected, and if two options share a key, both show as selected.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** One row of chips, one per (key, label) option; the chip whose key is [selected] is shown selected. */
@Composable
fun SegmentedChoice(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    scrollable: Boolean = false,
    tagFor: (String) -> String = { it },
) {
    // The row scrolls sideways only when scrollable is set; otherwise all chips must fit its
    // width.
    Row(
        modifier = if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip's test tag comes from tagFor, which by default is the key itself.
        options.forEach { (key, label) ->
            FilterChip(
                selected = key == selected,
                onClick = { onSelect(key) },
                label = { Text(label) },
                modifier = Modifier.testTag(tagFor(key)),
            )
        }
    }
}
