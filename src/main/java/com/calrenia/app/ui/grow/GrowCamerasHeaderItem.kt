/*
 * Draws the Cameras section header of a lazy list, with the camera count taken from the GrowState
 * counts.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgSectionHeader

internal class GrowCamerasHeaderItem(private val state: GrowState) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        RgSectionHeader("Cameras", state.counts.cameras)
    }
}
