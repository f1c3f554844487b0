/*
 * Renders the grow screen's horizontally scrolling strip of exhaust-fan tiles and a dashed-border
 * note saying fan automation is on. AirflowStrip lays out one FanTile per FanView in a snapping
 * LazyRow and overlays a right-edge fade while tiles remain off-screen. Tiles only read FanView
 * fields and send every change out through the callbacks: step presses go out as (setpointEntity,
 * ±1) through onStep, and name taps go out through onOpenFan. FanBar and SpinningFan animate a
 * level bar and a rotating glyph from the same FanView. The spin comes from a per-frame loop that
 * runs only while the eased speed is above zero.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calrenia.app.ui.grow.FanView
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgStepButton
import com.calrenia.app.ui.theme.RgType
import com.calrenia.app.ui.theme.StagedPip
import com.calrenia.app.ui.theme.rgGlow
import kotlin.ranges.coerceAtLeast

/**
 * Fixed notice text in an elevated box. Padding is applied twice: the outer pass sets the gutter
 * and bottom gap outside the clip, and the inner pass keeps the text clear of the dashed border.
 */
@Composable
fun FanAutoNote(modifier: Modifier = Modifier) {
    Text(
        text = "Exhaust fans are auto-controlled — Fan Automation is ON. Turn the switch off to control them manually.",
        modifier = modifier
            .fillMaxWidth()
            .padding(start = growGutter, end = growGutter, bottom = 10.dp)
            .clip(RgShapes.sm)
            .background(RgColors.elev)
            .dashedBorder()
            .padding(horizontal = 12.dp, vertical = 9.dp),
        style = RgType.monoSmall.copy(letterSpacing = RgType.monoPill.letterSpacing),
    )
}

/**
 * Draws a 1 dp stroke with 4 dp dashes and 3 dp gaps around the current bounds. Sizes are
 * converted to pixels at draw time, so the pattern follows screen density. The stroke is centred
 * on the bounds edge, and in FanAutoNote this modifier follows clip, so the outer half of the line
 * is cut off by that clip.
 */
private fun Modifier.dashedBorder(): Modifier = drawBehind {
    val stroke = Stroke(
        width = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
        ),
    )
    drawRoundRect(
        color = RgColors.hairlineStrong,
        cornerRadius = CornerRadius(10.dp.toPx()),
        style = stroke,
    )
}

@Composable
fun AirflowStrip(
    fans: List<FanView>,
    onStep: (entityId: String, delta: Int) -> Unit,
    onOpenFan: (FanView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same list state drives scrolling, snap flinging and the fade check below. Reading
    // canScrollForward makes this recompose when the strip reaches or leaves its end.
    val stripState = rememberLazyListState()
    Box(modifier.fillMaxWidth()) {
        // The snap fling behaviour shares stripState, so flings settle on item boundaries instead
        // of stopping mid-tile.
        LazyRow(
            Modifier
                .fillMaxWidth()
                .testTag("grow-fans"),
            state = stripState,
            contentPadding = PaddingValues(start = growGutter, end = growGutter, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            flingBehavior = rememberSnapFlingBehavior(stripState),
        ) {
            // Keying by f.key keeps each tile's remembered state, such as tints and spin angle,
            // attached to its fan when the list changes order. LazyRow rejects duplicate keys, so
            // keys must be unique across fans. The index is only used for test tags.
            itemsIndexed(fans, key = { _, f -> f.key }) { index, fan ->
                FanTile(index, fan, onStep, onOpenFan)
            }
        }
        // The fade is shown only while content remains to the right and disappears once the last
        // tile is fully in view. matchParentSize sizes the overlay to the LazyRow without
        // affecting how the Box is measured.
        if (stripState.canScrollForward) {
            Box(Modifier.matchParentSize()) {
                Box(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .width(52.dp)
                        .fillMaxHeight()
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, RgColors.stripFade)
                            )
                        )
                )
            }
        }
    }
}

/**
 * One 230 dp card per fan. The name column opens the fan, two circular buttons step its setpoint,
 * and a level readout, caption and bar sit between them.
 */
@Composable
private fun FanTile(index: Int, fan: FanView, onStep: (String, Int) -> Unit, onOpenFan: (FanView) -> Unit) {
    val haptic = LocalHapticFeedback.current
    val shortFb = HapticFeedbackType.TextHandleMove
    val fontScale = LocalDensity.current.fontScale
    // At large font scales, shorten the caption so it still fits on one line.
    val updatedText = if (fontScale >= 1.25f) {
        // Cases are checked in order, so a caption matching a prefix rule keeps any " · live"
        // suffix. For example, at fontScale 1.3 "selected · live 3" becomes "live 3", and "live
        // unavailable" becomes "unavailable". Below 1.25 the caption is shown unchanged.
        when {
            fan.ofText.startsWith("selected · live ") -> fan.ofText.removePrefix("selected · ")
            fan.ofText.startsWith("requested · live ") -> fan.ofText.removePrefix("requested · ")
            fan.ofText == "live unavailable" -> "unavailable"
            fan.ofText.endsWith(" · live") -> fan.ofText.removeSuffix(" · live")
            else -> fan.ofText
        }
    } else {
        fan.ofText
    }
    // Both tints ease over 250 ms between the staged and normal colours, so staging or clearing a
    // change does not make the card snap.
    val levelTint by animateColorAsState(
        targetValue = if (fan.staged) RgColors.amber.copy(alpha = 0.92f) else RgColors.ink,
        animationSpec = tween(250),
        label = "fan-level-tint",
    )
    val borderTint by animateColorAsState(
        targetValue = if (fan.staged) RgColors.stagedRing else RgColors.hairline,
        animationSpec = tween(250),
        label = "fan-border",
    )
    // The outer Box lets StagedPip sit over the top-end corner on top of the Column.
    Box(
        Modifier
            .width(230.dp)
            .clip(RgShapes.lg)
            .background(RgColors.surface)
            .border(1.dp, borderTint, RgShapes.lg)
            .testTag("grow-fan-$index")
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Only the name and port column opens the fan, not the whole card. Clipping before
                // clickable keeps the press ripple inside the xs shape.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RgShapes.xs)
                        .clickable(
                            onClickLabel = "Show ${fan.name} history",
                            role = Role.Button,
                            onClick = { onOpenFan(fan) },
                        ),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        fan.name,
                        color = RgColors.ink,
                        style = RgType.uiTileName,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    RgLabel(fan.port, style = RgType.monoCount.copy(color = RgColors.ink3))
                }
                SpinningFan(spinning = fan.spinning, periodSeconds = fan.spinPeriodSeconds)
            }
            // Sets the minimum interactive size to unspecified for components in this row that
            // read it, so the 38 dp circle buttons are not padded out to a larger touch target.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Haptic feedback fires before the step is sent. Whether the button is enabled
                    // comes from fan.canDecrement, so the setpoint limits are decided in FanView,
                    // not here.
                    RgStepButton(
                        increment = false,
                        onClick = {
                            haptic.performHapticFeedback(shortFb)
                            onStep(fan.setpointEntity, -1)
                        },
                        contentDescription = fan.name,
                        modifier = Modifier.testTag("grow-fan-$index-dec"),
                        enabled = fan.canDecrement,
                        size = 38.dp,
                        shape = CircleShape,
                    )
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // A stale level is dimmed to 55% and followed by an amber "~".
                            Text(
                                fan.levelText,
                                color = levelTint,
                                style = RgType.monoValue36,
                                maxLines = 1,
                                modifier = Modifier.alpha(if (fan.stale) 0.55f else 1f).valueNudge(fan.levelText),
                            )
                            if (fan.stale) {
                                Text(
                                    "~",
                                    color = RgColors.amber,
                                    style = RgType.monoValue16,
                                )
                            }
                        }
                        // The caption never wraps and is clipped rather than ellipsized, which is
                        // why large font scales use the shortened text.
                        Text(
                            updatedText,
                            style = RgType.monoSmall,
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }
                    // Mirrors the decrement button with +1 and fan.canIncrement.
                    RgStepButton(
                        increment = true,
                        onClick = {
                            haptic.performHapticFeedback(shortFb)
                            onStep(fan.setpointEntity, +1)
                        },
                        contentDescription = fan.name,
                        modifier = Modifier.testTag("grow-fan-$index-inc"),
                        enabled = fan.canIncrement,
                        size = 38.dp,
                        shape = CircleShape,
                    )
                }
            }
            FanBar(fan)
        }
        // The pip is declared after the Column, so it draws on top of the card content.
        if (fan.staged) {
            StagedPip(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 7.dp, end = 8.dp),
            )
        }
    }
}

/**
 * Thin level bar whose fill eases to fan.barFraction over 300 ms.
 */
@Composable
private fun FanBar(fan: FanView) {
    val fillFrac by animateFloatAsState(
        targetValue = fan.barFraction,
        animationSpec = tween<Float>(durationMillis = 300),
        label = "fan-bar",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RgShapes.pill)
            .background(RgColors.hairline)
    ) {
        // At exactly 0 no fill or glow is drawn. While the fraction animates down, the fill stays
        // visible until it reaches 0.
        if (fillFrac > 0f) {
            // rgGlow comes before clip, so the glow is not cut off by the pill shape. A staged fan
            // gets a solid amber fill (a gradient of one colour twice); otherwise the fill runs
            // from cyan to veg.
            Box(
                Modifier
                    .fillMaxWidth(fraction = fillFrac)
                    .fillMaxHeight()
                    .rgGlow(
                        color = if (fan.staged) RgColors.amberGlow else RgColors.cyanGlow,
                        blurRadius = if (fan.staged) 4.dp else 3.dp,
                        cornerRadius = 2.dp,
                    )
                    .clip(RgShapes.pill)
                    .background(
                        if (fan.staged) {
                            Brush.horizontalGradient(listOf(RgColors.amber, RgColors.amber))
                        } else {
                            Brush.horizontalGradient(listOf(RgColors.cyan, RgColors.veg))
                        }
                    )
            )
        }
    }
}

/** Fan glyph whose spin speed eases in and out: it spins while on and slows to a stop when off. */
@Composable
private fun SpinningFan(spinning: Boolean, periodSeconds: Float?) {
    // Counts as spinning only with a positive, non-null period, so a null or zero period shows the
    // idle look even when spinning is true. The !! below runs only when this holds.
    val onSpinner = spinning && periodSeconds != null && periodSeconds > 0f
    // Remember the last known period so the deceleration continues smoothly after the live
    // period becomes null (the fan goes off and speedFrac ramps to 0 over ~400 ms).
    val rememberedPeriod = remember { floatArrayOf(1.6f) }
    // The plain array is written during composition without causing recomposition. Its 1.6 s
    // default is used only if the fan has not been on since this composable entered.
    if (onSpinner) rememberedPeriod[0] = periodSeconds!!
    val period = rememberedPeriod[0]
    // Eases the speed multiplier between 0 and 1 over 400 ms. The frame loop scales rotation by
    // it, which produces spin-up and slow-down.
    val speedFrac by animateFloatAsState(
        targetValue = if (onSpinner) 1f else 0f,
        animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing),
        label = "fan-speed",
    )
    val tint by animateColorAsState(
        targetValue = if (onSpinner) RgColors.cyan else RgColors.ink3,
        animationSpec = tween(300), label = "fan-tint",
    )
    val well by animateColorAsState(
        targetValue = if (onSpinner) RgColors.cyanDim else RgColors.surface2,
        animationSpec = tween(300), label = "fan-well",
    )
    val ring by animateColorAsState(
        targetValue = if (onSpinner) RgColors.cyan.copy(alpha = 0.3f) else RgColors.hairline,
        animationSpec = tween(300), label = "fan-ring",
    )
    // The angle is read only inside graphicsLayer, so per-frame updates redraw the layer without
    // recomposing.
    val deg = remember { mutableFloatStateOf(0f) }
    // Updated-state holders let the long-running effect read the current speed and period without
    // restarting.
    val currentSpeedFrac = rememberUpdatedState(speedFrac)
    val currentPeriod = rememberUpdatedState(period)
    // Drive the spin by accumulating angle each frame using the LIVE eased speed fraction:
    // this spins while on, decelerates smoothly as speedFrac animates to 0, and stops once
    // speedFrac reaches 0 — no frame loop runs when idle.
    if (speedFrac > 0f) {
        // Keyed on Unit, the effect starts when speedFrac first rises above 0 and is cancelled
        // when speedFrac reaches 0 and the block leaves composition. A period change alone does
        // not restart it.
        LaunchedEffect(Unit) {
            // The first frame only sets the time baseline, so the first dt is one frame long
            // rather than the time since boot.
            var lastNanos = withInfiniteAnimationFrameNanos { it }
            while (true) {
                withInfiniteAnimationFrameNanos { nanos ->
                    val dt = (nanos - lastNanos) / 1_000_000_000f
                    lastNanos = nanos
                    // With period 1.6 s and speedFrac 1 this gives 225°/s, about 3.75° per frame
                    // at 60 fps. The 0.2 s floor caps the rate at 1800°/s.
                    val degPerSec = (360f / currentPeriod.value.coerceAtLeast(0.2f)) * currentSpeedFrac.value
                    // Wrapping keeps the angle in [0, 360). Because deg is remembered, a restarted
                    // spin resumes from the angle where the glyph stopped.
                    deg.floatValue = (deg.floatValue + dt * degPerSec) % 360f
                }
            }
        }
    }
    // A 32 dp circular well whose fill and ring animate with the spin state, holding the rotating
    // 18 dp glyph.
    Box(
        Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(well)
            .border(1.dp, ring, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        FanGlyph(
            color = tint,
            modifier = Modifier
                .size(18.dp)
                .graphicsLayer { rotationZ = deg.floatValue },
        )
    }
}
