/*
 * Adds one lazy-list row that shows an error message with a retry that refreshes the store.
 */
package com.calrenia.app.ui.plants

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember

import com.calrenia.app.data.GardenStore
import com.calrenia.app.ui.ErrorCard

internal fun LazyListScope.plantsErrorContent(
    message: String,
    store: GardenStore
) {
    item {
        // remember(store) keeps one retry lambda until a different store is passed.
        ErrorCard(
            message = message, onRetry = remember(store) { { store.refresh() } },
        )
    }
}
