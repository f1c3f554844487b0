/*
 * Renders a list of devices as rows inside one block card, with a switch history panel that can
 * open below each row. State is held by the caller and arrives as DeviceView values plus a map of
 * history views keyed by device entity. Each user action goes back out as a callback carrying that
 * entity string. Tapping a row asks for its history to open or close, the switch asks for the
 * device to be toggled, and picking a range pill asks for that device's history range to change.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenia.app.ui.grow.ChartRange
import com.calrenia.app.ui.grow.DeviceView
import com.calrenia.app.ui.grow.SwitchHistoryView
import com.calrenia.app.ui.grow.charts.SwitchHistoryChart
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgBlockRow
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgNotAvailable
import com.calrenia.app.ui.theme.RgRangePills
import com.calrenia.app.ui.theme.RgSwitch
import com.calrenia.app.ui.theme.RgType

/**
 * Devices section as one block card with hairline-separated rows.
 * Each row can expand a switch history panel below it.
 */
@Composable
fun DevicesList(
    devices: List<DeviceView>,
    switchHistories: Map<String, SwitchHistoryView>,
    onToggle: (String) -> Unit,
    onToggleHistory: (String) -> Unit,
    onSelectHistoryRange: (String, ChartRange) -> Unit,
    modifier: Modifier = Modifier,
) {
    RgBlock(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = growGutter),
    ) {
        devices.forEachIndexed { index, device ->
            if (index > 0) RgHairline()
            DeviceRow(device, onToggle, onToggleHistory)
            // History is looked up by entity, so a device with historyExpanded set but no map
            // entry keeps its panel hidden.
            val history = switchHistories[device.entity]
            AnimatedVisibility(
                visible = device.historyExpanded && history != null,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // AnimatedVisibility keeps this content composed while the exit animation runs,
                // and history can already be null by then, so the null check lets the panel render
                // nothing instead of failing.
                history?.let { view ->
                    SwitchHistoryPanel(view) { range ->
                        onSelectHistoryRange(device.entity, range)
                    }
                }
            }
        }
    }
}

@Composable
private fun DeviceRow(
    device: DeviceView,
    onToggle: (String) -> Unit,
    onToggleHistory: (String) -> Unit,
) {
    // Tapping the row body only toggles the history panel; the device itself changes state only
    // through the trailing switch. An unavailable device still opens history but has a disabled
    // switch. The entity in each test tag keeps tags unique per row.
    RgBlockRow(
        icon = device.icon.vector(),
        on = device.on,
        title = device.name,
        sub = device.sub,
        modifier = Modifier.testTag("grow-device-${device.entity}"),
        onClick = { onToggleHistory(device.entity) },
        staged = device.staged,
        disabled = device.unavailable,
        iconSize = 36.dp,
        titleStyle = RgType.uiTileName,
        subStyle = RgType.monoSmall,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 13.dp),
        trailing = {
            PowerText(device)
            RgSwitch(
                checked = device.on,
                onCheckedChange = hapticToggle(!device.unavailable) { onToggle(device.entity) },
                modifier = Modifier.testTag("grow-device-switch-${device.entity}"),
                enabled = !device.unavailable,
                contentDescription = device.name,
            )
        },
    )
}

/** Power reading in watts, tinted by state; shows a not-available marker without a power sensor. */
@Composable
private fun PowerText(device: DeviceView) {
    // Without a power sensor the marker is shown and the function returns before any tint
    // animation is set up.
    if (!device.hasPowerSensor) {
        RgNotAvailable()
        return
    }
    // The stale case is checked first, so a device that is both on and stale shows amber at 0.8
    // alpha rather than cyan.
    val target = when {
        device.powerStale -> RgColors.amber.copy(alpha = 0.8f)
        device.on -> RgColors.cyan
        else -> RgColors.ink2
    }
    // Changes of state fade the reading's colour over 300 ms instead of switching it at once.
    val color by animateColorAsState(targetValue = target, animationSpec = tween(300), label = "power-tint")
    Row(verticalAlignment = Alignment.Bottom) {
        Text(
            text = device.powerValue,
            modifier = Modifier.valueNudge(device.powerValue, 3.dp),
            color = color,
            maxLines = 1,
            style = RgType.monoPower,
        )
        // The unit is set smaller, and the 1 dp bottom padding lifts it within the bottom-aligned
        // row.
        Text(
            text = " W",
            modifier = Modifier.padding(bottom = 1.dp),
            color = RgColors.ink3,
            maxLines = 1,
            style = RgType.monoPower.copy(fontSize = 9.sp),
        )
        // A trailing amber tilde marks a stale reading, in addition to the amber tint.
        if (device.powerStale) Text(" ~", color = RgColors.amber, maxLines = 1, style = RgType.monoPower)
    }
}

@Composable
internal fun SwitchHistoryPanel(
    view: SwitchHistoryView,
    onRange: (ChartRange) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
            .testTag("grow-switch-history"),
    ) {
        // The pills work on labels, so the current range is shown by its label and a picked label
        // is turned back into a ChartRange with fromLabel before reaching the caller.
        RgRangePills(
            options = ChartRange.labels,
            selected = view.range.label,
            modifier = Modifier.padding(bottom = 8.dp),
            onSelect = { onRange(ChartRange.fromLabel(it)) },
        )
        // The chart's time window comes from the view's start and end timestamps, and the view's
        // loading flag is passed through to the chart.
        SwitchHistoryChart(
            points = view.points,
            rangeStart = view.startTs,
            rangeEnd = view.endTs,
            loading = view.loading,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
