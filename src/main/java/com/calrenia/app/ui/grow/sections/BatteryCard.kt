/*
 * Draws a full-width battery row inside a padded block: icon well, name and status column, percent
 * label and charge glyph. One tone derived from the percent tints the label and glyph, though a
 * missing percent grays the label.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.grow.BatteryView
import com.calrenia.app.ui.theme.RgBatteryGlyph
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgIconWell
import com.calrenia.app.ui.theme.RgType

/** Battery row: name and status text, percent and a glyph tinted by the charge level. */
@Composable
fun BatteryCard(battery: BatteryView, modifier: Modifier = Modifier) {
    // Computed once so label and glyph share a tone; percent may be null here and is passed on as
    // is.
    val tone = RgColors.batteryColor(battery.percent)
    RgBlock(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = growGutter)
            .testTag("grow-battery"),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            RgIconWell(
                false,
                iconSize = 36.dp,
                ionIcon = Icons.Outlined.TouchApp,
            )
            // Weight 1f gives this column the width left after the icon, percent and glyph, so
            // long text ellipsizes rather than displacing them.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = battery.name,
                    style = RgType.uiSmallName,
                    color = RgColors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // No color given, so the status line uses whatever color its style or surrounding
                // content supplies.
                Text(
                    text = battery.statusText,
                    style = RgType.monoSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // percentText is shown whatever percent holds; only its color depends on null.
            Text(
                text = battery.percentText,
                style = RgType.monoValue13,
                color = if (battery.percent == null) RgColors.ink4 else tone,
                maxLines = 1,
            )
            // Fill level comes from battery.fill, separate from percent, while the color still
            // follows the percent tone.
            RgBatteryGlyph(level = battery.fill, color = tone)
        }
    }
}
