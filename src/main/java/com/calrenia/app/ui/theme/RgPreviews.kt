/*
 * Compose previews that render the Rg component set inside CalreNiaTheme on a dark, opaque
 * background so the widgets can be checked in the IDE. Each preview wraps its content in the theme
 * and a Column that spaces sections 12.dp apart. The first preview builds every sample inline and
 * keeps one piece of state, the selected tab. The other three delegate their bodies to separate
 * content composables.
 */
package com.calrenia.app.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.DeviceThermostat
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * backgroundColor is an ARGB Long; the leading FF alpha byte makes the preview background fully
 * opaque.
 */
@Preview(showBackground = true, backgroundColor = 0xFF070F0B)
@Composable
fun RgComponentsPreview() {
    // Every sample is placed inside CalreNiaTheme, so the previews render with that theme in place
    // rather than with bare defaults.
    CalreNiaTheme { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Segmented tabs
        var tab by remember { mutableIntStateOf(0) }
        RgSegmentedTabs(
            tabs = listOf(
                RgTabItem("Veg", "24.6°"),
                RgTabItem("Bloom", "26.1°"),
            ),
            selectedIndex = tab,
            onSelect = { tab = it },
        )

        // Switches + icon wells
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Arguments are positional: checked state, then a no-op change callback. The four
            // switches show on, off, a custom bloom accent and the disabled state.
            RgSwitch(true, {})
            RgSwitch(false, {})
            RgSwitch(true, {}, accent = RgColors.bloom, trackAccent = RgColors.bloomDim)
            RgSwitch(false, {}, enabled = false)
            // The two wells contrast the on and off states, and the second also overrides iconSize
            // to 36.dp.
            RgIconWell(
                on = true,
                ionIcon = Icons.Outlined.Lightbulb,
            )
            RgIconWell(
                on = false,
                iconSize = 36.dp,
                ionIcon = Icons.Outlined.DeviceThermostat,
            )
        }

        // Round icon buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The same icon is shown plain and highlighted, and the third button shows the
            // selected state.
            RgRoundIconButton(Icons.Outlined.Notifications, "Buzzer", {})
            RgRoundIconButton(Icons.Outlined.Notifications, "Buzzer muted", {}, highlighted = true)
            RgRoundIconButton(Icons.Outlined.Memory, "VPD automation", {}, selected = true)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three chips cover the Ok, Alert and Unknown levels.
            RgIndicatorChip(
                label = "Smoke detector",
                statusText = "Armed",
                level = RgIndicatorLevel.Ok,
                ionIcon = Icons.Outlined.Cloud,
                onClick = {},
            )
            RgIndicatorChip(
                label = "Smoke detector",
                statusText = "Off",
                level = RgIndicatorLevel.Alert,
                ionIcon = Icons.Outlined.Cloud,
                onClick = {},
            )
            // Unlike the other two chips, this one passes null for onClick instead of a lambda.
            RgIndicatorChip(
                label = "Door",
                statusText = "no signal",
                level = RgIndicatorLevel.Unknown,
                ionIcon = Icons.Outlined.Cloud,
                onClick = null,
            )
        }
    } }
}

/** Section headers, pills in every tone and the range row. */
@Preview(showBackground = true, backgroundColor = 0xFF070F0B)
@Composable
fun RgPrimitivesPreview() {
    CalreNiaTheme { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { RgPrimitivesPreviewContent() } }
}

/** Card, block rows with hairlines and a collapsible section. */
@Preview(showBackground = true, backgroundColor = 0xFF070F0B)
@Composable
fun RgControlsPreview() {
    CalreNiaTheme { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { RgControlsPreviewContent() } }
}

/** Setpoint block, steppers, stat chips and battery glyphs. */
@Preview(showBackground = true, backgroundColor = 0xFF070F0B)
@Composable
fun RgSetpointsPreview() {
    CalreNiaTheme { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { RgSetpointsPreviewContent.content() } }
}
