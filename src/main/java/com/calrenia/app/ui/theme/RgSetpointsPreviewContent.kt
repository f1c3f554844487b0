/*
 * Builds a sample screen body of setpoint and status widgets with hard-coded values and empty
 * callbacks. The setpoint block reuses RgSetpointBlockPreview.content, passed to RgBlock, so edits
 * there show up here too.
 */
package com.calrenia.app.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object RgSetpointsPreviewContent {
    /**
     * Emits several sibling composables with no wrapping layout, so the caller's layout decides
     * how they stack.
     */
    val content: @Composable () -> Unit = {
        RgBlock(
            content = RgSetpointBlockPreview.content,
        )

        RgStepper(
            value = "28.0",
            unit = "°C",
            onDecrement = {},
            onIncrement = {},
            outlined = false,
            containerColor = RgColors.elev,
        )

        RgStepper(
            value = "58",
            unit = "%RH",
            onDecrement = {},
            onIncrement = {},
            accent = true,
            size = 44.dp,
            valueStyle = RgType.monoValue22,
        )

        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip has weight(1f), so the three share equally the width left after the two
            // 8.dp gaps.
            RgStatChip(
                "Temperature",
                "22.4",
                "°C",
                Modifier.weight(1f),
            )

            RgStatChip(
                "Humidity",
                "55",
                "%RH",
                Modifier.weight(1f),
            )

            // No unit is given, so modifier must be named to skip it, which means the unit
            // parameter has a default.
            RgStatChip(
                "Bloom T6 now",
                "6.0",
                modifier = Modifier.weight(1f),
            )
        }

        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text 78% matches the first glyph's level of 0.78f only because both are written
            // by hand.
            Text(
                "78%",
                color = RgColors.ink,
                style = RgType.monoValue13,
            )

            // The three glyphs show falling levels, 0.78f, 0.2f and 0.08f. Each color is passed in
            // here, not worked out from the level.
            RgBatteryGlyph(
                level = 0.78f,
                color = RgColors.veg,
            )

            RgBatteryGlyph(

                       level = 0.2f,

                color = RgColors.amber,
            )

            RgBatteryGlyph(

                       level = 0.08f,

                color = RgColors.danger,
            )

            // Sits at the end of the row, centered vertically with the text and glyphs by the
            // Row's CenterVertically alignment.
            RgNotAvailable("stand-by")
        }
    }
}
