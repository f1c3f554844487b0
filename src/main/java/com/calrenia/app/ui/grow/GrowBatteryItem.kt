/*
 * Renders the battery section of a lazy list by handing the battery value from the shared
 * GrowState to BatteryCard.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.BatteryCard

internal class GrowBatteryItem(private val state: GrowState) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        BatteryCard(battery = state.battery)
    }
}
