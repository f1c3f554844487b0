/*
 * Lays out the given indicators as clickable chips that wrap onto new lines, with each chip
 * passing its indicator's entity and name to onOpen when tapped.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.grow.IndicatorView
import com.calrenia.app.ui.theme.RgIndicatorChip

/**
 * Wrapping row of compact indicator chips; renders nothing when there are no indicators.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IndicatorsStrip(
    indicators: List<IndicatorView>,
    onOpen: (entity: String, name: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early skips the FlowRow entirely, so an empty list leaves no top padding or blank
    // space.
    if (indicators.isEmpty()) return
    // The same 8 dp gap separates chips within a row and between wrapped rows.
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                top = 10.dp,
                bottom = 0.dp,
                start = growGutter,
                end = growGutter,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The remember call is keyed on onOpen and ind, so each chip keeps the same click lambda
        // across recompositions until either key changes.
        indicators.forEach { ind ->
            val onClick = remember(onOpen, ind) {
                { onOpen(ind.entity, ind.name) }
            }
            // The test tag is built from the entity, so two indicators with the same entity get
            // the same tag.
            RgIndicatorChip(
                label = ind.name,
                statusText = ind.stateText,
                level = ind.level,
                ionIcon = indicatorIcon(ind.icon),
                onClick = onClick,
                modifier = Modifier.testTag("grow-indicator-${ind.entity}"),
            )
        }
    }
}
