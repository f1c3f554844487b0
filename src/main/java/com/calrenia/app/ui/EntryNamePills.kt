/*
 * Fills a flow row with one inactive pill per name, in list order. An empty list adds nothing.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.calrenia.app.ui.theme.RgPill

@OptIn(ExperimentalLayoutApi::class)
internal class EntryNamePills(private val names: List<String>) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        names.forEach { RgPill(it, active = false) }
    }
}
