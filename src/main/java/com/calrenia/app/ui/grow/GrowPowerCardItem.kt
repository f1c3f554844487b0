/*
 * Draws the total power card as one lazy list item. It reads power data from the shared GrowState
 * and sends graph collapse toggles and power range picks back to GrowViewModel.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.grow.sections.TotalPowerCard

class GrowPowerCardItem(
    private val state: GrowState,
    private val vm: GrowViewModel,
    private val sections: GrowSections,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val power = state.power
        // The graph toggle always sends the fixed key "powerGraph", and the live flag comes from
        // GrowSections rather than from the state.
        TotalPowerCard(
            power = power,
            onToggleGraph = { vm.toggleCollapsed("powerGraph") },
            onSelectRange = vm::selectPowerRange,
            modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
            live = sections.powerLive
        )
    }
}
