/*
 * Renders the room estimator header as a lazy-list item, reading only the roomEstimator part of
 * the shared grow state.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.RoomEstimatedHeader

internal class GrowScreenRoomEstimatorHeaderItem(
    private val state: GrowState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        RoomEstimatedHeader(state.roomEstimator)
    }
}
