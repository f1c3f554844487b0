/*
 * Renders one lazy-list item per index: looks up that fan and draws a FanTile with the step and
 * open callbacks.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.FanView

class AirflowStripItemContent(
    private val items: List<FanView>,
    private val onStep: (Int, Int) -> Unit,
    private val onOpenFan: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val fan = items[index]
        FanTile(index, fan, onStep, onOpenFan)
    }
}
