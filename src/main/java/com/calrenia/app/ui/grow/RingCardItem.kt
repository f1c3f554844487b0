/*
 * Shows the tent's ring card as a lazy list item, using the accuracy value from the climate state.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.RingCard

class RingCardItem(
    private val tent: TentView,
    private val state: GrowState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RingCard(
            tent = tent,
            accuracy = state.climate.accuracy
        )
    }
}
