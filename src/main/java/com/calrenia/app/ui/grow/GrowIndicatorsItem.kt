/*
 * Shows the indicator strip item, passing GrowState indicators to IndicatorsStrip and forwarding
 * its two-string open requests to the onOpenHistory callback.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.IndicatorsStrip

internal class GrowIndicatorsItem(
    private val state: GrowState,
    private val onOpenHistory: (String, String) -> Unit,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        IndicatorsStrip(state.indicators, onOpen = onOpenHistory)
    }
}
