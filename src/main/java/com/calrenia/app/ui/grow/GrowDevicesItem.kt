/*
 * Renders the device list item, feeding devices and switch histories from GrowState to
 * DevicesList; device toggles go to the supplied callback, while history expansion and range
 * selection go to GrowViewModel.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.DevicesList

internal class GrowDevicesItem(
    private val state: GrowState,
    private val toggle: (String) -> Unit,
    private val vm: GrowViewModel,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        DevicesList(
            devices = state.devices,
            switchHistories = state.switchHistories,
            onToggle = toggle,
            onToggleHistory = vm::toggleSwitchHistory,
            onSelectHistoryRange = vm::selectSwitchHistoryRange,
        )
    }
}
