/*
 * Shows the stage tabs as a lazy list item, highlighting the state's current stage and sending
 * taps to the view model.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.grow.sections.StageTabs

class StageTabsItem(
    private val state: GrowState,
    private val vm: GrowViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val stageTabs = state.stageTabs
        val stage = state.stage
        StageTabs(
            tabs = stageTabs,
            selected = stage,
            onSelect = vm::selectStage
        )
    }
}
