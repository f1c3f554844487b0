/*
 * Renders the supplemental lights item by passing the GrowState light list, the view model's
 * collapse toggle and the toggle and time-setting callbacks to SupplementalLights.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.SupplementalLights

internal class GrowSupplementalLightsItem(
    private val state: GrowState,
    private val vm: GrowViewModel,
    private val toggle: (String) -> Unit,
    private val setTime: (String, Int, Int) -> Unit,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        SupplementalLights(state.supplementalLights, vm::toggleCollapsed, toggle, setTime)
    }
}
