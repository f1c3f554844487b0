/*
 * Adds one empty-state row to a lazy list, with title, text and icon chosen by the archived
 * toggle.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.runtime.MutableState

import com.calrenia.app.ui.EmptyState

internal fun LazyListScope.plantsEmptyContent(archived: MutableState<Boolean>) {
    item {
        // archived.value is read during composition, so flipping the toggle recomposes this row;
        // the archived view shows no add hint.
        EmptyState(
            title = if (archived.value) "No archived plants" else "No plants",
            description = if (archived.value) "" else "Tap + to add a plant.",
            icon = if (archived.value) Icons.Outlined.Inventory2 else Icons.Outlined.Grass,
        )
    }
}
