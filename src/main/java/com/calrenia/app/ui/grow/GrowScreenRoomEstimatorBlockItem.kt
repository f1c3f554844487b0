/*
 * Renders the room estimator block as a lazy-list item, passing only the roomEstimator part of the
 * shared grow state.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.RoomEstimatedBlock

internal class GrowScreenRoomEstimatorBlockItem(
    private val state: GrowState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        RoomEstimatedBlock(state.roomEstimator)
    }
}
