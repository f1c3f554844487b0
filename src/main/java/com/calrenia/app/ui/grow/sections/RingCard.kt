/*
 * Draws one tent's status card: a stage-tinted card holding a header, an animated temperature
 * ring, a VPD caption, a three-cell RH / VPD / light strip and an accuracy bar. RingCard lays the
 * sections out top to bottom and fades the whole column when the tent id changes. TemperatureRing
 * and AccuracyBlock each turn a fraction into a drawn length through rememberSweep, and each
 * animates its colour over 300 ms. State lives only in remembered Animatables and mutable state
 * inside each composable, so every card instance animates on its own.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenia.app.ui.grow.AccuracyView
import com.calrenia.app.ui.grow.TentId
import com.calrenia.app.ui.grow.TentView
import com.calrenia.app.ui.grow.VpdTone
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgPill
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgTone
import com.calrenia.app.ui.theme.RgType

/**
 * The ring card for one tent: header with stage chip, animated temperature
 * ring, VPD line, RH / VPD / light readout strip and the accuracy footer.
 */
@Composable
fun RingCard(
    tent: TentView,
    accuracy: AccuracyView,
    modifier: Modifier = Modifier,
) {
    // The single tint drives both the corner wash and the ring colour, so the two always match the
    // stage; any id other than Bloom gets the non-bloom tint.
    val tint = RgColors.stageTint(tent.id == TentId.Bloom)
    val shape = RgShapes.lg

    // Modifier order matters: padding comes first, so the gutter sits outside the shadow. The
    // shadow is drawn before the clip with clip = false, so it is not cut away. The clip then
    // confines the gradient and the wash to the rounded shape, and the border is drawn last, above
    // the wash.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = growGutter, end = growGutter, top = 18.dp)
            .shadow(12.dp, shape, clip = false, ambientColor = Color.Black.copy(alpha = 0.45f), spotColor = Color.Black.copy(alpha = 0.45f))
            .clip(shape)
            .background(Brush.verticalGradient(listOf(RgColors.surface, RgColors.bg1)))
            .drawBehind {
                // The "wash": two stage-tinted concentric rings centered on the
                // top-right corner — 10 % outer (130 dp), 6 % inner (100 dp).
                val center = Offset(size.width, 0f)
                // Both circles are centred on the top-right corner, so the clip leaves only a
                // quarter arc of each inside the card. The stroke width is 1 dp, which draws them
                // as outlines rather than filled discs.
                drawCircle(
                    color = tint.copy(alpha = 0.10f),
                    radius = 130.dp.toPx(),
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
                drawCircle(
                    color = tint.copy(alpha = 0.06f),
                    radius = 100.dp.toPx(),
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
            .border(1.dp, RgColors.hairline, shape)
            .testTag("grow-ring-${tent.id.key}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tent-switch hand-off: the card content snaps to 0.35 alpha and fades
        // back to 1.0 (220 ms) whenever a different tent is shown.
        val fade = remember { Animatable(1f) }
        // The remembered id starts as the first tent shown, so the first composition does not
        // fade; only a later change of id fails the check below.
        val shown = remember { mutableStateOf(tent.id) }
        // Keying on tent.id restarts the effect on each switch. If the tent changes again
        // mid-fade, the running coroutine is cancelled and the new one snaps back to 0.35.
        LaunchedEffect(tent.id) {
            if (shown.value != tent.id) {
                shown.value = tent.id
                // The snap has to come before animateTo; otherwise the fade would start from
                // wherever the alpha already was. When the alpha is already 1, that would show no
                // fade at all.
                fade.snapTo(0.35f)
                // The column reads fade.value inside its graphicsLayer block, so each animation
                // frame only redraws the layer with the new alpha.
                fade.animateTo(1f, animationSpec = tween(220))
            }
        }

        // inner padding: 22 dp top, 18 dp on the other sides.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = fade.value }
                .padding(start = 18.dp, end = 18.dp, top = 22.dp, bottom = 18.dp),
        ) {
            // Header: tent label · stage chip.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 takes the leftover width, which pushes the stage pill to the right
                // edge.
                RgLabel(
                    text = tent.ringLabel,
                    modifier = Modifier.weight(1f),
                    style = RgType.monoHeadLabel,
                )
                // Only Bloom gets the bloom tone; every other tent id falls back to Veg, matching
                // the tint rule above.
                RgPill(
                    text = tent.stageChip,
                    tone = if (tent.id == TentId.Bloom) RgTone.Bloom else RgTone.Veg,
                    textStyle = RgType.monoChip,
                )
            }

            // Passes the target tint; the ring animates toward it itself, so a stage change
            // recolours over 300 ms instead of jumping.
            TemperatureRing(
                tent = tent,
                color = tint,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            // The caption turns amber only when out of band. InBand and None both stay ink3 here,
            // unlike the VPD stat cell, which colours InBand green.
            val vpdColor = if (tent.vpdTone == VpdTone.OutOfBand) {
                RgColors.amber
            } else {
                RgColors.ink3
            }
            // Up to two lines lets a long range text wrap under the value instead of being cut
            // off.
            Text(
                text = "VPD ${tent.vpdText} kPa · ${tent.vpdRangeText}",
                color = vpdColor,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = RgType.monoCaption,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 8.dp),
            )

            RingStats(
                tent = tent,
                modifier = Modifier.padding(top = 6.dp),
            )

            AccuracyBlock(
                accuracy = accuracy,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
    }
}

/**
 * The temperature arc. Track and fill are Canvas arcs scaled in units of
 * 1/100 of the 220 dp box; the readout rides a Row centered in the same box.
 */
@Composable
private fun TemperatureRing(
    tent: TentView,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The sweep starts at 0, so the ring fills from empty on first display, then glides from its
    // current value to each new ringFraction over 400 ms.
    val fraction = rememberSweep(tent.ringFraction, durationMillis = 400)
    val animatedColor by animateColorAsState(
        targetValue = color,
        animationSpec = tween(300),
        label = "ring-color",
    )

    // The content description states the temperature, since the arc itself conveys nothing to a
    // screen reader.
    Box(
        modifier = modifier
            .size(220.dp)
            .semantics { contentDescription = "Temperature ${tent.tempText} °C" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Dividing the shorter side into 100 units keeps the geometry square-independent. For
            // example, a 220 px side gives u = 2.2, a stroke of 13.2 and a radius of 96.8.
            val u = size.minDimension / 100f // viewBox units
            val strokeWidth = u * 6f
            // The radius sits 6 units inside the half-size of 50. The solid stroke's half-width of
            // 3 units then ends at 47, which keeps the foreground ring inside the box.
            val radius = u * (50f - 6f)
            // drawArc takes the bounding square of the circle rather than a centre and radius, so
            // the arc is built from the same radius as the track circle.
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2, radius * 2)

            // remainder track: full hairline circle
            drawCircle(
                color = RgColors.hairline,
                radius = radius,
                center = center,
                style = Stroke(width = strokeWidth),
            )

            // At zero only the track is drawn. A start angle of −90 puts 12 o'clock at the top and
            // sweeps clockwise; for example, a fraction of 0.25 sweeps 90° and ends at 3 o'clock.
            if (fraction > 0f) {
                // soft glow underlay: color @ 0.25, 2.2× stroke width, round caps
                drawArc(
                    color = animatedColor.copy(alpha = 0.25f),
                    startAngle = -90f,
                    sweepAngle = 360f * fraction,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(
                        width = strokeWidth * 2.2f,
                        cap = StrokeCap.Round,
                    ),
                )
                // foreground arc: solid, round caps
                drawArc(
                    color = animatedColor,
                    startAngle = -90f,
                    sweepAngle = 360f * fraction,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round,
                    ),
                )
            }
        }

        // center readout: temperature value with a smaller °C unit, top-aligned.
        Row(verticalAlignment = Alignment.Top) {
            // The large value and the small unit share a top-aligned row; the unit's 10 dp top
            // padding drops it slightly below the value's top edge.
            Text(
                text = tent.tempText,
                color = RgColors.ink,
                maxLines = 1,
                style = RgType.monoValue56,
            )
            Text(
                text = "°C",
                color = RgColors.ink3,
                style = RgType.monoValue18.copy(fontSize = 18.sp),
                modifier = Modifier.padding(start = 2.dp, top = 10.dp),
            )
        }
    }
}

/** RH / VPD / light 3-cell readout strip. */
@Composable
private fun RingStats(
    tent: TentView,
    modifier: Modifier = Modifier,
) {
    // The IntrinsicSize.Min height gives the row the height of its tallest cell. The fillMaxHeight
    // cells and the vertical hairlines then all stretch to that same height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RgShapes.md)
            .border(1.dp, RgColors.hairline, RgShapes.md),
    ) {
        StatCell(label = "RH") {
            // RH: default ink, no semantic color
            StatValue(tent.rhText, "%")
        }
        RgHairline(
            modifier = Modifier.fillMaxHeight(),
            vertical = true,
        )
        StatCell(label = "VPD") {
            // The mapping is exhaustive over the three tones: green in band, amber out of band,
            // and plain ink when there is no tone.
            val color = when (tent.vpdTone) {
                VpdTone.InBand -> RgColors.veg
                VpdTone.OutOfBand -> RgColors.amber
                VpdTone.None -> RgColors.ink
            }
            StatValue(tent.vpdText, "kPa", color)
        }
        RgHairline(
            modifier = Modifier.fillMaxHeight(),
            vertical = true,
        )
        StatCell(label = "LIGHT") {
            // Stand-by takes priority, so lightStatText is ignored whenever the light is in
            // stand-by. Otherwise the unit is dropped only when the text is exactly the em-dash
            // string.
            if (tent.lightStandby) {
                // Stand-by light: show a label instead of a 0 reading.
                Text(
                    text = "stand-by",
                    color = RgColors.ink4,
                    maxLines = 1,
                    style = RgType.monoValue14.copy(fontSize = 12.sp, fontStyle = FontStyle.Italic),
                )
            } else {
                // The "—" placeholder gets no W unit.
                StatValue(
                    valueText = tent.lightStatText,
                    unit = if (tent.lightStatText == "—") null else "W",
                )
            }
        }
    }
}

/** One cell of the 3-cell readout strip: label on top, value below. */
@Composable
private fun RowScope.StatCell(
    label: String,
    content: @Composable () -> Unit,
) {
    // Weight 1 in each cell splits the strip into equal thirds whatever their text length.
    // fillMaxHeight relies on the parent's intrinsic height to give every cell the same fill.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .background(RgColors.readoutFill)
            .padding(vertical = 12.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        RgLabel(label)
        content()
    }
}

/** Mono value + optional unit, bottom-aligned. */
@Composable
private fun StatValue(
    valueText: String,
    unit: String?,
    color: Color = RgColors.ink,
) {
    // The value and unit are aligned on their bottoms, and the unit's extra 2 dp bottom padding
    // lifts it slightly.
    Row(verticalAlignment = Alignment.Bottom) {
        Text(text = valueText, color = color, maxLines = 1, style = RgType.monoValue18)
        // A null unit renders the value alone, with no trailing gap.
        if (unit != null) {
            Text(
                text = unit,
                maxLines = 1,
                style = RgType.monoSmall.copy(letterSpacing = 0.sp),
                modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
            )
        }
    }
}

/** Accuracy footer: label + bold value over a 6 dp track. */
@Composable
private fun AccuracyBlock(
    accuracy: AccuracyView,
    modifier: Modifier = Modifier,
) {
    // A missing score falls back to the muted ink3 colour; otherwise the score alone picks the
    // colour through accuracyColor.
    val valueColor = if (accuracy.score == null) {
        RgColors.ink3
    } else {
        RgColors.accuracyColor(accuracy.score)
    }
    // This uses the same sweep as the ring, so the bar grows from 0 on first display and then
    // eases to each new fraction over 400 ms.
    val fill = rememberSweep(accuracy.fraction, durationMillis = 400)
    // The value text uses valueColor directly and changes at once, while the bar's fill colour
    // eases toward it over 300 ms.
    val fillColor by animateColorAsState(
        targetValue = valueColor,
        animationSpec = tween(300),
        label = "accuracy-color",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RgShapes.md)
            .background(RgColors.readoutFill)
            .border(1.dp, RgColors.hairline, RgShapes.md)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label keeps the head-label style but borrows the letter spacing of monoLabel.
            RgLabel(
                text = "Time within ±0.10 kPa",
                modifier = Modifier.weight(1f),
                style = RgType.monoHeadLabel.copy(letterSpacing = RgType.monoLabel.letterSpacing),
            )
            Text(
                text = accuracy.text,
                color = valueColor,
                maxLines = 1,
                style = RgType.monoValue18Strong,
            )
        }
        // The 6 dp track is clipped to a pill, so the fill drawn inside it inherits rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RgShapes.pill)
                .background(RgColors.accuracyTrack),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill is skipped at zero so no sliver is drawn. Otherwise it spans that fraction
            // of the track; for example, 0.73 fills 73 % of the width.
            if (fill > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = fill)
                        .fillMaxHeight()
                        .clip(RgShapes.pill)
                        .background(fillColor),
                )
            }
        }
    }
}

/**
 * FastOutSlowIn sweep that starts at 0 and animates from its current value
 * to [target] whenever the target changes.
 */
@Composable
private fun rememberSweep(target: Float, durationMillis: Int): Float {
    // The Animatable is remembered without a key, so it survives target changes and each new
    // animation continues from the current value instead of restarting at 0.
    val sweep = remember { Animatable(0f) }
    // A new target cancels the running animation and starts another toward it. FastOutSlowInEasing
    // does not overshoot, so the value stays between its start and the target.
    LaunchedEffect(target) {
        sweep.animateTo(
            targetValue = target,
            animationSpec = tween(
                durationMillis = durationMillis,
                easing = FastOutSlowInEasing,
            ),
        )
    }
    // Reading the value during composition makes the caller recompose on every animation frame,
    // which is how the ring and the bar redraw as the value moves.
    return sweep.value
}
