/*
 * Draws one room from a ready-made RoomView; it holds no state and computes no values itself.
 * Every text, tone and enabled flag comes from the view. The target stepper only calls back with
 * the room and a direction of -1 or +1, and the caller decides what to stage. Optional parts
 * (status pill, devices, target section, band text, foot text) appear only when their field is
 * non-null or non-empty. RoomDeviceLine draws one row for each device.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.grow.RoomDeviceView
import com.calrenia.app.ui.grow.RoomView
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgPill
import com.calrenia.app.ui.theme.RgStatChip
import com.calrenia.app.ui.theme.RgType
import com.calrenia.app.ui.theme.StagedPip

/**
 * One room: name and status pill, humidity and temperature, the (de)humidifier states, and the
 * humidity target stepper, which reports `±1` through [onStep]. The caller supplies the outer
 * margin through [modifier].
 */
@Composable
fun RoomCard(room: RoomView, onStep: (RoomView, Int) -> Unit, modifier: Modifier = Modifier) {
    // The test tag is built from the entity id, so each room card can be found on its own.
    RgBlock(
        modifier = modifier.fillMaxWidth().testTag("grow-room-${room.entityId}"),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The name takes the spare width and is ellipsized; the pill appears only when there
            // is status text.
            Text(room.name, Modifier.weight(1f), color = RgColors.ink, style = RgType.uiTileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (room.statusText.isNotEmpty()) RgPill(room.statusText, room.tone)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both chips get weight 1, so they split the row evenly.
            RgStatChip("Humidity", room.humidityText, "%", Modifier.weight(1f))
            RgStatChip("Temperature", room.temperatureText, "°C", Modifier.weight(1f))
        }
        // Absent devices are skipped; the humidifier, when present, is listed before the
        // dehumidifier.
        listOfNotNull(room.humidifier, room.dehumidifier).forEach { device -> RoomDeviceLine(device) }
        // With no target, the whole divider and stepper section is left out.
        room.target?.let { target ->
            RgHairline(Modifier.padding(top = 10.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    RgLabel("TARGET HUMIDITY")
                    // The band text appears only when non-empty and wraps to at most two lines.
                    if (room.bandText.isNotEmpty()) Text(room.bandText, style = RgType.monoSmall, maxLines = 2)
                }
                // TopEnd places the staged pip over the stepper's top-right corner.
                Box(contentAlignment = Alignment.TopEnd) {
                    // Decrement sends `onStep(room, -1)` and increment `onStep(room, 1)`; whether
                    // each button is enabled comes from the target view.
                    GrowStepper(
                        valueText = target.valueText,
                        unitText = "%",
                        onDecrement = { onStep(room, -1) },
                        onIncrement = { onStep(room, 1) },
                        modifier = Modifier.width(150.dp),
                        highlighted = target.staged,
                        canDecrement = target.canDecrement,
                        canIncrement = target.canIncrement,
                        testTag = "grow-room-target-${room.entityId}",
                        buttonDescription = "${room.name} target humidity",
                    )
                    // A staged target both highlights the stepper and shows the pip.
                    if (target.staged) StagedPip()
                }
            }
        }
        // Foot text in the danger color marks an error; otherwise it uses the muted ink.
        if (room.footText.isNotEmpty()) {
            Text(
                room.footText,
                Modifier.padding(top = 8.dp),
                color = if (room.footIsError) RgColors.danger else RgColors.ink3,
                style = RgType.monoNote,
            )
        }
    }
}

/**
 * One device row: the upper-cased label on the left and the state on the right.
 */
@Composable
private fun RoomDeviceLine(device: RoomDeviceView) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        RgLabel(device.label.uppercase())
        // The state is drawn in cyan while the device is on and in muted ink while it is off.
        Text(device.stateText, color = if (device.on) RgColors.cyan else RgColors.ink3, style = RgType.monoSmall)
    }
}
