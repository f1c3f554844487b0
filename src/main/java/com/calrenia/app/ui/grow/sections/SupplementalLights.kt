/*
 * Renders supplemental lights as collapsible cards, each holding an enable switch, a light row
 * with its power readout, and a grid of time pickers. All displayed values come from the
 * SupplementalLightView list, and the only state kept here is remembered lambdas. User actions go
 * back to the caller through callbacks keyed by a string: the light's key for collapsing, a
 * toggle's entity for switching, and a timer's entity for time changes. ToggleRow draws the enable
 * row in the same row-plus-switch form used for the light itself.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.calrenia.app.ui.grow.SupplementalLightView
import com.calrenia.app.ui.grow.ToggleView
import com.calrenia.app.ui.theme.RgBlockRow
import com.calrenia.app.ui.theme.RgCollapsible
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgSwitch
import com.calrenia.app.ui.theme.rgPowerSub

/**
 * The caller owns collapsed, on and timer state; this function only reads the views and reports
 * actions, so the display changes only when a new list is passed in.
 */
@Composable
fun SupplementalLights(
    lights: List<SupplementalLightView>,
    onToggleCollapsed: (String) -> Unit,
    onToggle: (String) -> Unit,
    onSetTime: (String, Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = growGutter),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        for (light in lights) {
            // Keyed on both the callback and the light, so the same lambda instance is reused
            // until either changes; a light value that differs in any field produces a new lambda.
            val onToggleCollapsedClick = remember(onToggleCollapsed, light) {
                { onToggleCollapsed(light.key) }
            }
            // Expanded is the inverse of light.collapsed; the header tap only reports the key, and
            // the card opens or closes when the caller supplies an updated collapsed flag.
            RgCollapsible(
                title = light.title,
                sub = light.sub,
                expanded = !light.collapsed,
                onToggle = onToggleCollapsedClick,
                modifier = Modifier.testTag("grow-supplemental-${light.key}"),
            ) {
                // The enable toggle's label and sub become the row text; tapping reports
                // light.enable.entity through onToggle.
                ToggleRow(
                    toggle = light.enable,
                    name = light.enable.label,
                    sub = light.enable.sub,
                    onToggle = onToggle,
                )
                RgHairline()
                val row = light.light
                // Stale power readings are shown in amber with a trailing "~"
                val powerSub: AnnotatedString = if (row.powerStale) {
                    // The stale case builds the text here: only the power part is amber and bold,
                    // followed by an unstyled middle-dot separator and the windows text. For
                    // example, "120 W" and "06:00–18:00" give "120 W ~ · 06:00–18:00".
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = RgColors.amber, fontWeight = FontWeight.W500)) {
                            append("${row.powerText} ~")
                        }
                        append(" \u00b7 ${row.windowsText}")
                    }
                } else {
                    // The fresh case defers formatting to rgPowerSub, which also receives the on
                    // state.
                    rgPowerSub(row.powerText, row.windowsText, row.toggle.on)
                }
                // Both the row click and the switch send row.toggle.entity, so either toggles the
                // same entity. The availability flag both disables the row and is passed to
                // hapticToggle.
                RgBlockRow(
                    icon = light.icon.vector(),
                    on = row.toggle.on,
                    title = row.name,
                    sub = powerSub,
                    onClick = remember(onToggle, row) { { onToggle(row.toggle.entity) } },
                    staged = row.toggle.staged,
                    disabled = !row.toggle.available,
                    trailing = {
                        RgSwitch(
                            checked = row.toggle.on,
                            onCheckedChange = hapticToggle(
                                row.toggle.available,
                                remember(onToggle, row) { { onToggle(row.toggle.entity) } },
                            ),
                            contentDescription = row.name,
                        )
                    },
                )
                // Timers are paired two per ScheduleRow, with the LightMode icon on the left and
                // DarkMode on the right. With an odd count, the last row's right slot stays empty
                // because getOrNull(1) is null; 3 timers give rows [t0, t1] and [t2]. An empty
                // list draws no rows.
                light.timers.chunked(2).forEach { rowTimers ->
                    ScheduleRow(
                        left = { cellModifier ->
                            val timer = rowTimers[0]
                            TimeFieldCell(
                                field = timer,
                                icon = Icons.Outlined.LightMode,
                                tint = RgColors.ink3,
                                onPick = remember(onSetTime, timer) {
                                    { hour, minute -> onSetTime(timer.entity, hour, minute) }
                                },
                                modifier = cellModifier,
                            )
                        },
                        right = { cellModifier ->
                            rowTimers.getOrNull(1)?.let { timer ->
                                TimeFieldCell(
                                    field = timer,
                                    icon = Icons.Outlined.DarkMode,
                                    tint = RgColors.ink3,
                                    onPick = remember(onSetTime, timer) {
                                        { hour, minute -> onSetTime(timer.entity, hour, minute) }
                                    },
                                    modifier = cellModifier,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * A power-icon row for one toggle; sub may be null, and both the tap and the switch forward
 * toggle.entity to onToggle.
 */
@Composable
private fun ToggleRow(
    toggle: ToggleView,
    name: String,
    sub: String?,
    onToggle: (String) -> Unit,
) {
    RgBlockRow(
        icon = Icons.Outlined.PowerSettingsNew,
        on = toggle.on,
        title = name,
        sub = sub,
        onClick = remember(onToggle, toggle) { { onToggle(toggle.entity) } },
        staged = toggle.staged,
        disabled = !toggle.available,
        trailing = {
            RgSwitch(
                checked = toggle.on,
                onCheckedChange = hapticToggle(
                    toggle.available,
                    remember(onToggle, toggle) { { onToggle(toggle.entity) } },
                ),
                contentDescription = name,
            )
        },
    )
}
