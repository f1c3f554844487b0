/*
 * Renders the total power card entirely from one PowerView snapshot: the headline total and cost,
 * then a collapsible graph section. The card keeps no state of its own, so the graph's open state
 * and the chart range come only from power, and user actions leave only through onToggleGraph and
 * onSelectRange. A toggle or range pick shows up only after the caller supplies an updated
 * PowerView. TotalPowerCard lays out the headline row and hands the expanded body to
 * PowerGraphBody. The live flag adds an indicator to the headline row and a LIVE badge to the
 * section header.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.grow.ChartRange
import com.calrenia.app.ui.grow.PowerView
import com.calrenia.app.ui.grow.charts.PowerStackChart
import com.calrenia.app.ui.theme.RgCard
import com.calrenia.app.ui.theme.RgCollapsibleSection
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgPulseDot
import com.calrenia.app.ui.theme.RgRangePills
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import java.util.Locale

/**
 * The "Total power" card:
 *
 *  - a legend row (with a live indicator when [live] is true).
 *  - a hairline, then the collapsible "POWER USAGE OVER TIME" section, with a
 *    LIVE badge next to its header when [live] is true.
 *  - the expanded body: range pills ([RgRangePills]), the [PowerStackChart],
 *    and the legend — swatches, dimmed-when-hidden entries, their values and
 *    the window cost line.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TotalPowerCard(
    power: PowerView,
    onToggleGraph: () -> Unit,
    onSelectRange: (ChartRange) -> Unit,
    modifier: Modifier = Modifier,
    live: Boolean = true,
) {
    // The test tags here and on the nested parts give UI tests fixed handles on the card, its
    // graph section, the total and the cost.
    RgCard(
        modifier = modifier.fillMaxWidth().testTag("grow-power"),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
    ) {
        // Legend row.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // SpaceBetween spreads the legend items across the row; if the row gets too narrow,
            // FlowRow wraps them onto another line.
            legendContent(live, power)
        }

        // The top padding on the hairline sets the gap between the legend row and the collapsible
        // header.
        RgHairline(modifier = Modifier.padding(top = 12.dp))

        // Uppercasing with Locale.ROOT keeps the label the same on any device locale, so a locale
        // such as Turkish cannot change how the letter i is mapped.
        RgCollapsibleSection(
            label = "Power usage over time".uppercase(Locale.ROOT),
            open = power.graphExpanded,
            onToggle = onToggleGraph,
            modifier = Modifier.testTag("grow-power-graph"),
            contentPadding = PaddingValues(top = 12.dp),
            labelStyle = RgType.uiPowerLabel,
            // LIVE badge next to the collapsible header when live.
            trailing = if (live) {
                {
                    // The trailing slot takes a nullable composable, so passing null when not live
                    // leaves the header with no badge at all.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        LiveDot(diameterDp = 6.dp)
                        Text("LIVE", color = RgColors.amber, style = RgType.monoHint)
                    }
                }
            } else null,
        ) {
            // The body is passed as the section's content, so it is only laid out while
            // power.graphExpanded is true.
            PowerGraphBody(power = power, onSelectRange = onSelectRange)
        }
    }
}

/**
 * The graph body: range pills + the stacked chart + the legend.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PowerGraphBody(
    power: PowerView,
    onSelectRange: (ChartRange) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The selected pill is read back from power.range, so choosing a pill only calls
        // onSelectRange with the ChartRange found for that label. The highlight moves only after
        // the caller updates power.range.
        RgRangePills(
            options = ChartRange.labels,
            selected = power.range.label,
            onSelect = { onSelectRange(ChartRange.fromLabel(it)) },
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        )

        // The loading flag goes through to the chart unchanged, so the chart decides how to draw
        // while power.loading is true.
        PowerStackChart(
            data = power.chart,
            loading = power.loading,
            modifier = Modifier.fillMaxWidth(),
        )

        // Legend — swatch + name + value, dimmed when hidden.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // A hidden series stays in the legend at 42% opacity rather than being removed. For
            // example, a dim entry is drawn with alpha 0.42f and a visible one with 1f.
            power.legend.forEach { legend ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.alpha(if (legend.dim) 0.42f else 1f),
                ) {
                    // Each swatch is a 10 dp square clipped to the xs shape and filled with the
                    // series' packed color value.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(RgShapes.xs)
                            .background(Color(legend.color)),
                    )
                    // Name and value are joined with a single space on one line. For example, name
                    // "Lights" and text "120 W" render as "Lights 120 W".
                    Text(
                        text = "${legend.name} ${legend.text}",
                        maxLines = 1,
                        style = RgType.monoLegend,
                    )
                }
            }
            // The window cost sits inside the same FlowRow, so it wraps along with the legend
            // entries, and it is never dimmed.
            Text(
                text = power.windowCostText,
                color = RgColors.amber,
                maxLines = 1,
                style = RgType.monoLegend,
            )
        }
    }
}

/** Legend row: live total watts and cost per hour, then the LIVE pill when [live]. */
@Composable
private fun RowScope.legendContent(live: Boolean, power: PowerView) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only the number comes from the view; the unit is added here, so a totalText of "412"
        // displays as "412 W".
        Text("${power.totalText} W", color = RgColors.ink, style = RgType.monoValue24, modifier = Modifier.testTag("grow-power-total"))
        Text(power.costText, style = RgType.monoPower, modifier = Modifier.testTag("grow-power-cost"))
    }
    // liveLabel is called only when live is true.
    if (live) liveLabel()
}

/** Amber pulsing dot of the LIVE badge. */
@Composable
private fun LiveDot(diameterDp: Dp) {
    // The dot reuses RgPulseDot in amber to match the "LIVE" text beside it.
    RgPulseDot(RgColors.amber, diameterDp)
}
