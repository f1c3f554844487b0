/*
 * Draws the room-climate part of the grow screen from a single RoomEstimatorView: a header that
 * shows the estimate's confidence and source, and a block of read-only readings. Both composables
 * hold no state and send no events; they only format the fields they are given. The header colours
 * every element with one tone taken from the confidence level. In the block, a reading whose text
 * is the "—" placeholder is shown without a unit.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.grow.ConfidenceTone
import com.calrenia.app.ui.grow.RoomEstimatorView
import com.calrenia.app.ui.grow.RoomSource
import com.calrenia.app.ui.theme.RgBlock
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgPill
import com.calrenia.app.ui.theme.RgPulseDot
import com.calrenia.app.ui.theme.RgSectionHeader
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgStatChip
import com.calrenia.app.ui.theme.RgTone
import com.calrenia.app.ui.theme.RgType

@Composable
internal fun RoomEstimatedHeader(estimator: RoomEstimatorView) {
    // One colour drives the dot and both texts, so they always agree; for example, Fair makes all
    // three amber.
    val tone = when (estimator.confidenceTone) {
        ConfidenceTone.Ok   -> RgColors.veg
        ConfidenceTone.Fair -> RgColors.amber
        ConfidenceTone.Low  -> RgColors.danger
        ConfidenceTone.None -> RgColors.ink4
    }
    RgSectionHeader(eyebrow = "Room") {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The dot animates only when there is some confidence; with None it sits still in the
            // muted ink4 colour.
            RgPulseDot(
                color = tone, size = 6.dp, modifier = Modifier,
                live = estimator.confidenceTone != ConfidenceTone.None,
            )
            // Measured readings get no source label, only the confidence text. Any other source
            // not named below falls back to the word "Confidence".
            if (estimator.source != RoomSource.Measured) {
                // Its weight uses fill = false, so this label shrinks and ellipsizes before the
                // unweighted confidence text is squeezed.
                Text(
                    text = when (estimator.source) {
                        RoomSource.Estimated -> "ESTIMATED"
                        RoomSource.Mixed -> "MIXED"
                        else -> "Confidence"
                    },
                    style = RgType.monoCount,
                    color = tone,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
            // This text has no weight, so the Row measures it at full width and the source label
            // gets what space is left.
            Text(
                text = estimator.confidenceText,
                style = RgType.monoCount,
                color = tone,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

@Composable
internal fun RoomEstimatedBlock(
    estimator: RoomEstimatorView,
    modifier: Modifier = Modifier,
) {
    // The test tag lets UI tests find this block; the horizontal padding uses the shared
    // growGutter.
    RgBlock(
        modifier = modifier.fillMaxWidth().padding(horizontal = growGutter).testTag("grow-room-estimated"),
    ) {
        // Scope strip.
        Text(
            text = "room sensor · estimator fallback",
            style = RgType.monoSmall,
            color = RgColors.ink4,
            modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp),
        )
        // Each row splits its width evenly between two chips by giving both weight 1.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The unit is null when the value is "—", so a missing reading shows the dash alone. A
            // value such as "22.5" gets "°C" attached as its unit.
            RgStatChip(
                label = "Temperature",
                value = estimator.tempText,
                unit = estimator.tempText.takeIf { it != "—" }?.let { "°C" },
                modifier = Modifier.weight(1f),
            )
            RgStatChip(
                label = "Humidity",
                value = estimator.rhText,
                unit = estimator.rhText.takeIf { it != "—" }?.let { "%RH" },
                modifier = Modifier.weight(1f),
            )
        }
        // The second row follows the same rule: a "—" value drops its kPa or °C unit.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            RgStatChip(
                label = "VPD",
                value = estimator.vpdText,
                unit = estimator.vpdText.takeIf { it != "—" }?.let { "kPa" },
                modifier = Modifier.weight(1f),
            )
            RgStatChip(
                label = "Dewpoint",
                value = estimator.dewText,
                unit = estimator.dewText.takeIf { it != "—" }?.let { "°C" },
                modifier = Modifier.weight(1f),
            )
        }
        // Dehumidifier — display only, no control.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 8.dp, end = 14.dp)
                .clip(RgShapes.sm)
                .background(RgColors.elev)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label's weight takes up the free width, which pushes the pill to the right edge.
            RgLabel(text = "Dehumidifier", modifier = Modifier.weight(1f))
            // The pill's tone comes only from dehumidifierOn, while its wording comes from
            // dehumidifierText. The two are separate fields and are not checked against each other
            // here.
            RgPill(
                text = estimator.dehumidifierText,
                tone = if (estimator.dehumidifierOn) RgTone.Active else RgTone.Off,
                textStyle = RgType.monoChipStrong,
            )
        }
        // Only this last line has bottom padding, which closes the block's spacing below the
        // footnote.
        Text(
            text = "Room readings — display only, no control.",
            style = RgType.monoSmall,
            color = RgColors.ink4,
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 12.dp),
        )
    }
}
