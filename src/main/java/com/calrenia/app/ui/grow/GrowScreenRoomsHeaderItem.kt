/*
 * Renders the Rooms section header as a lazy-list item, with the room count from the shared grow
 * state as its second argument.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgSectionHeader

internal class GrowScreenRoomsHeaderItem(
    private val state: GrowState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        RgSectionHeader("Rooms", state.counts.rooms)
    }
}
