/*
 * Renders one climate view as a padded card: a header row whose range pills report the picked
 * range through a callback, a three-entry legend, and the chart. The card holds no state, so
 * title, range, data and loading flag all come from the ClimateView passed in. After onSelectRange
 * fires, the caller must supply a view with the new range before the pill highlight moves.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.grow.ChartRange
import com.calrenia.app.ui.grow.ClimateView
import com.calrenia.app.ui.grow.TentId
import com.calrenia.app.ui.grow.charts.ClimateChart
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgRangePills
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType

/**
 * Climate chart card: title with time-range pills, a Temp/RH/VPD legend, then the
 * chart. The VPD series uses the bloom tint for the bloom tent and amber otherwise.
 */
@Composable
fun ChartCard(
    climate: ClimateView,
    stage: TentId,
    onSelectRange: (ChartRange) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Worked out once so the legend swatch and the chart's VPD series always show the same colour.
    val vpdColor = if (stage == TentId.Bloom) RgColors.bloom else RgColors.amber
    // Only start, top and end get the gutter; the bottom is left unpadded. The test tag lets UI
    // tests find this card.
    RgBlock(
        modifier = modifier.fillMaxWidth().padding(start = growGutter, top = growGutter, end = growGutter).testTag("grow-climate-chart"),
        contentPadding = PaddingValues(16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The weight gives the title only the width left after the pills are measured, so a
            // long title is cut to one line with an ellipsis.
            Text(
                climate.title, Modifier.weight(1f), color = RgColors.ink, style = RgType.uiSmallName,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The pills deal only in label strings, so a tapped label goes back through
            // ChartRange.fromLabel. ChartRange.labels and fromLabel must therefore stay in step.
            RgRangePills(
                options = ChartRange.labels,
                selected = climate.range.label,
                onSelect = { onSelectRange(ChartRange.fromLabel(it)) },
            )
        }
        Row(Modifier.padding(top = 12.dp, bottom = 8.dp), Arrangement.spacedBy(12.dp), Alignment.Top) {
            LegendItem("Temp", RgColors.chartTemp)
            LegendItem("RH", RgColors.chartRh)
            LegendItem("VPD", vpdColor)
        }
        // The loading flag is passed on, so the chart itself decides what to draw while data is
        // pending.
        ClimateChart(climate.data, vpdColor, climate.loading, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun LegendItem(name: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // The 9 by 2 dp clipped bar is the colour swatch for its series.
        Box(Modifier.size(9.dp, 2.dp).clip(RgShapes.xs).background(color))
        Text(name, style = RgType.monoLegend, maxLines = 1)
    }
}
