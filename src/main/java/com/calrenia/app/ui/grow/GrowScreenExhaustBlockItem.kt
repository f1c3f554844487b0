/*
 * Renders the exhaust control block as a lazy-list item, handing it the exhaust part of the grow
 * state and passing the toggle and step callbacks through unchanged.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.ExhaustControlBlock

internal class GrowScreenExhaustBlockItem(
    private val state: GrowState,
    private val toggle: (String) -> Unit,
    private val step: (String, Int) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        ExhaustControlBlock(state.exhaust, toggle, step)
    }
}
