/*
 * Supplies a fixed sample of the setpoint block's body as a composable lambda with a ColumnScope
 * receiver, so a column-based container can run it directly. Every value is a hard-coded string
 * and every callback is empty, so it only renders and never changes state.
 */
package com.calrenia.app.ui.theme

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds the lambda in an object so other previews can reuse the same instance.
 */
internal object RgSetpointBlockPreview {
    // Content of the setpoint block: day and night targets side by side, split by a hairline.
    val content: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            RgStepperCell(
                "Day target",
                Icons.Outlined.LightMode,
                "1.40",
                "kPa",
                {},
                {},
                Modifier.weight(1f),
            )
            // IntrinsicSize.Min gives the row a definite height, the taller cell's minimum, so a
            // child that fills the height can match the cells.
            RgHairline(vertical = true)
            // Both cells take weight(1f), so each gets half of the width left after the hairline.
            // Only this cell passes accent = true.
            RgStepperCell(
                "Night target",
                Icons.Outlined.DarkMode,
                "1.20",
                "kPa",
                {},
                {},
                Modifier.weight(1f),
                accent = true,
            )
        }
    }
}
