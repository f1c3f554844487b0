/*
 * Renders one lazy-list chart card from GrowState's climate and stage, and wires range selection
 * to the view model.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calrenia.app.ui.grow.sections.ChartCard

internal class GrowChartItem(
    private val state: GrowState,
    private val model: GrowViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        val climate = state.climate
        val stage = state.stage
        // Keyed on model, so the callback stays the same instance across recompositions until the
        // model changes.
        val onSelectRange = remember(model) { model::selectClimateRange }
        ChartCard(climate, stage, onSelectRange)
    }
}
