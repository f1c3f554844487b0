/*
 * Emits the plants screen header as a single lazy-list row holding a title bar with an add button,
 * a Plants/Spaces tab switch and an archived filter chip. Each control reads and writes
 * MutableState holders passed in by the caller. The screen that hosts the list therefore owns the
 * tab, adding and archived state, and it recomposes when any of them changes.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.PageHeader
import com.calrenia.app.ui.SegmentedChoice

internal fun LazyListScope.plantsScreenHeaderContent(
    onBack: (() -> Unit)?,
    tab: MutableState<String>,
    adding: MutableState<Boolean>,
    spaces: Boolean,
    archived: MutableState<Boolean>
) {
    item {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // onBack may be null, and the trailing add button gets both adding and spaces.
            PageHeader(
                title = "Plants", subtitle = "",
                onBack = onBack,
                trailing = { PlantsAddButtonContent(adding = adding, spaces = spaces) },
            )
            // The selected tab is held in tab.value, and onSelect overwrites it with whatever
            // value the choice reports.
            SegmentedChoice(
                options = listOf("plants" to "Plants", "spaces" to "Spaces"),
                selected = tab.value, onSelect = { tab.value = it },
                scrollable = true,
                tagFor = { "plants-tab-$it" },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each click negates archived.value, so false becomes true. plantsEmptyContent
                // reads this same state.
                FilterChip(
                    selected = archived.value,
                    onClick = { archived.value = !archived.value },
                    label = { PlantsScreenChipLabel() },
                    leadingIcon = { PlantsScreenChipIcon() },
                    modifier = Modifier.testTag("plants-archived"),
                )
            }
        }
    }
}
