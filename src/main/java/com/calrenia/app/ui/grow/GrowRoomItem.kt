/*
 * Renders the room card at a lazy-list index, passing the room view and the step callback, with
 * gutter-wide side padding and 12 dp below.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.grow.sections.RoomCard
import com.calrenia.app.ui.grow.sections.growGutter

internal class GrowRoomItem(
    private val items: List<RoomView>,
    private val step: (RoomView, Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val view = items[index]
        RoomCard(
            view,
            step,
            Modifier.padding(start = growGutter, end = growGutter, bottom = 12.dp),
        )
    }
}
