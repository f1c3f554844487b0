/*
 * Renders one tent's light card: a toggle row showing the light's power and photoperiod text, then
 * a schedule row with on and off time cells. The composable keeps no state of its own; each user
 * action is passed to the caller's onToggle or onSetTime callback, keyed by the entity id of the
 * control involved.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.calrenia.app.ui.grow.TentId
import com.calrenia.app.ui.grow.TentView
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgBlockRow
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgSwitch
import com.calrenia.app.ui.theme.rgPowerSub

// ═══ LIGHT ═══
@Composable
fun LightBlock(tent: TentView, onToggle: (entityId: String) -> Unit, onSetTime: (entityId: String, hour: Int, minute: Int) -> Unit, modifier: Modifier = Modifier) {
    val light = tent.light
    // The boolean is true only for the Bloom tent; the resulting tint colours both schedule icons
    // below.
    val dim = RgColors.stageTint(tent.id == TentId.Bloom)
    // The gutter is applied at start, top and end but not at the bottom.
    RgBlock(modifier = modifier.fillMaxWidth().padding(start = growGutter, top = growGutter, end = growGutter)) {
        // A tap on the row and a flip of the trailing switch both call onToggle with the same
        // toggle entity.
        RgBlockRow(
            icon = Icons.Outlined.Lightbulb,
            on = light.toggle.on,
            title = light.name,
            sub = rgPowerSub(light.powerText, light.photoperiodText, light.toggle.on),
            modifier = Modifier.testTag("grow-light-${tent.id.key}"),
            onClick = { onToggle(light.toggle.entity) },
            staged = light.toggle.staged,
            disabled = !light.toggle.available,
            subMaxLines = 3,
            trailing = {
                RgSwitch(light.toggle.on, hapticToggle(light.toggle.available, { onToggle(light.toggle.entity) }), contentDescription = light.name)
            },
        )
        // Each time cell reports its picked hour and minute against its own field's entity, so on
        // and off times are set independently.
        ScheduleRow(
            left = { m -> TimeFieldCell(field = light.onTime, icon = Icons.Outlined.LightMode, tint = dim, onPick = { h, mm -> onSetTime(light.onTime.entity, h, mm) }, modifier = m) },
            right = { m -> TimeFieldCell(field = light.offTime, icon = Icons.Outlined.DarkMode, tint = dim, onPick = { h, mm -> onSetTime(light.offTime.entity, h, mm) }, modifier = m) },
        )
    }
}
