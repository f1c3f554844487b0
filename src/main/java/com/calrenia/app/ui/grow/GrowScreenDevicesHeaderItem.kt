/*
 * Renders the Devices & Power section header as a lazy-list item, passing the switch count from
 * the shared grow state as its second argument.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgSectionHeader

internal class GrowScreenDevicesHeaderItem(
    private val state: GrowState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        RgSectionHeader("Devices & Power", state.counts.switches)
    }
}
