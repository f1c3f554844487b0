/*
 * Renders the airflow fan strip as a lazy-list item, passing the state's fan list and the step
 * callback through unchanged.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.AirflowStrip

internal class GrowScreenAirflowStripItem(
    private val state: GrowState,
    private val step: (String, Int) -> Unit,
    private val onOpenHistory: (String, String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        AirflowStrip(
            state.fans,
            step,
            { f:
                FanView ->
                onOpenHistory(f.liveEntity, f.name)
            },
        )
    }
}
