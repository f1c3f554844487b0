/*
 * Renders the Exhaust Control section header as a lazy-list item, passing the exhaust control
 * count from the shared grow state.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgSectionHeader

internal class GrowScreenExhaustHeaderItem(
    private val state: GrowState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        RgSectionHeader("Exhaust Control", state.counts.exhaustControls)
    }
}
