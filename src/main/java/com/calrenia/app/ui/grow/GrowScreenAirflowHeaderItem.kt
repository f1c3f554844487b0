/*
 * Renders the Airflow section header as a lazy-list item from the shared grow state.
 */
package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgSectionHeader

internal class GrowScreenAirflowHeaderItem(
    private val state: GrowState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        RgSectionHeader(
            "Airflow",
            if (state.fans.size >
                1
            ) {
                "swipe for more →"
            } else {
                null
            },
        )
    }
}
