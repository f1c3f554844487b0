/*
 * Renders the grow screen's header as a full-width column on a vertical gradient, with a branding
 * row on top, a control row below it and a closing hairline. GrowTopBar hands the BuzzerView and
 * ToggleView values to private composables. Those composables only display that state and forward
 * taps to the caller's callbacks, and they keep no state of their own apart from animated colors
 * and alpha. Every tap handler fires a haptic tick first and then invokes its callback. The
 * mute-duration strip reports its steps as -1 or +1 through onMuteDuration.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.calrenia.app.ui.LogoMark
import com.calrenia.app.ui.grow.BuzzerView
import com.calrenia.app.ui.grow.ToggleView
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgPulseDot
import com.calrenia.app.ui.theme.RgRoundIconButton
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType

/**
 * Top header: a gradient bar spanning the full width with the logo, the wordmark and the
 * build line, followed by the buzzer, mute-duration and VPD automation controls.
 * [writesEnabled] gates the mute-duration buttons and defaults to [live].
 */
@Composable
fun GrowTopBar(
    versionName: String,
    live: Boolean,
    buzzer: BuzzerView,
    vpdAutomation: ToggleView,
    onToggleBuzzer: () -> Unit,
    onMuteDuration: (Int) -> Unit,
    onToggleVpdAutomation: () -> Unit,
    modifier: Modifier = Modifier,
    showMuteDuration: Boolean = true,
    showVpdAutomation: Boolean = true,
    writesEnabled: Boolean = live,
) {
    // fillMaxWidth comes before background, so the gradient covers the whole width even when the
    // caller's modifier leaves the width unbounded.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(RgColors.topBarTop, RgColors.topBarBottom))),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LogoMark()
            // weight(1f) gives this column whatever width the logo leaves free. When space is
            // short, the title and the build line ellipsize instead of pushing the logo out of the
            // row.
            Column(Modifier.weight(1f)) {
                Text(
                    buildAnnotatedString {
                        append("Riti")
                        // Only the second span is tinted crimson2. The first span takes the Text
                        // color ink.
                        withStyle(SpanStyle(color = RgColors.crimson2)) { append("Grow") }
                    },
                    style = RgType.uiAppTitle,
                    color = RgColors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The dot shows connection state: veg while live, amber otherwise.
                    RgPulseDot(if (live) RgColors.veg else RgColors.amber, 5.dp, Modifier, false)
                    // uppercase applies to the whole string, version included. For example,
                    // versionName "1.4.0-beta" is shown as "BUILD 1.4.0-BETA".
                    Text(
                        "build $versionName".uppercase(),
                        style = RgType.monoLabel.copy(letterSpacing = 0.12.em),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Setting the minimum interactive size to Dp.Unspecified stops Material components in this
        // row from padding themselves up to the default touch-target size. The round buttons and
        // the 36dp strip therefore keep their drawn sizes.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The buzzer button is always shown. Its enabled state comes from
                // buzzer.toggle.available, not from writesEnabled, so turning writes off does not
                // disable it.
                BuzzerButton(buzzer, onToggleBuzzer)
                if (showMuteDuration) {
                    MuteDurationChip(buzzer, writesEnabled, onMuteDuration)
                }

                if (showVpdAutomation) {
                    VpdAutomationButton(vpdAutomation, onToggleVpdAutomation)
                }
            }
        }
        // The hairline sits below the control row and separates the header from the content
        // beneath it.
        RgHairline()
    }
}

@Composable
private fun BuzzerButton(
    buzzer: BuzzerView,
    onToggleBuzzer: () -> Unit,
) {
    // The haptic handle is read during composition because the click lambda runs later, outside
    // composition, where CompositionLocals cannot be read.
    val haptic = LocalHapticFeedback.current
    // The wrapper only adds buzzer.stateText as the state description. mergeDescendants = false
    // leaves the button's own semantics node separate.
    Box(
        Modifier.semantics(mergeDescendants = false) {
            stateDescription = buzzer.stateText
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // While muted, the icon switches to VolumeOff and the button is highlighted. staged is
        // passed straight through from buzzer.toggle.
        RgRoundIconButton(
            if (buzzer.muted) Icons.AutoMirrored.Outlined.VolumeOff
            else Icons.Outlined.Notifications,
            "Toggle buzzer mute",
            {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onToggleBuzzer()
            },
            Modifier.testTag("grow-buzzer"),
            iconSize = 14.dp,
            enabled = buzzer.toggle.available,
            highlighted = buzzer.muted,
            staged = buzzer.toggle.staged,
        )
        // The amber corner dot appears only for a settled mute. While the toggle is staged the dot
        // is hidden, even if muted is true.
        if (buzzer.muted && !buzzer.toggle.staged) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 1.dp, y = (-1).dp)
                    .size(6.dp)
                    .clip(RgShapes.circle)
                    .background(RgColors.amber),
            )
        }
        // Countdown badge as a compact pill at the bell's top-right corner.
        if (buzzer.timerText.isNotEmpty()) {
            // An empty timerText hides the badge. offset moves the drawing without changing
            // layout, so the badge can hang 10dp past the right edge and 7dp above the top without
            // widening the row.
            Text(
                buzzer.timerText,
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 10.dp, y = (-7).dp)
                    .clip(RgShapes.pill)
                    .background(RgColors.muteBadgeBg)
                    .border(1.dp, RgColors.muteBadgeBorder, RgShapes.pill)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                style = RgType.monoBadge,
                maxLines = 1,
            )
        }
    }
}

/**
 * One pill holding − / duration / + as a single strip: the three segments share a
 * recessed pill background. `−` shortens the mute, `+` lengthens it.
 */
@Composable
private fun MuteDurationChip(
    buzzer: BuzzerView,
    enabled: Boolean,
    onMuteDuration: (Int) -> Unit,
) {
    // The background Box uses matchParentSize, so it takes the size the row measures without
    // affecting that measurement. With the row 36dp tall and 3dp of vertical padding, the visible
    // pill is 30dp high.
    Box(contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .matchParentSize()
                .padding(vertical = 3.dp)
                .clip(RgShapes.pill)
                .background(RgColors.surface)
                .border(1.dp, RgColors.hairline, RgShapes.pill),
        )
        // The row is declared after the background, so it draws on top of the pill.
        MuteDurationRow(buzzer, enabled, onMuteDuration)
    }
}

@Composable
private fun MuteDurationRow(
    buzzer: BuzzerView,
    enabled: Boolean,
    onMuteDuration: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .height(36.dp)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Three conditions must all hold: the caller's enabled flag, an available duration, and
        // canShorten. If any one is false, the minus button is disabled.
        val shorterEnabled = enabled && buzzer.durationAvailable && buzzer.canShorten
        // A tap reports a step of -1. Turning that step into an actual duration is left to the
        // caller.
        DurationButton(
            increase = false,
            enabled = shorterEnabled,
            label = "Shorter mute",
        ) { onMuteDuration(-1) }

        // Italic, dimmed readout while the duration is unavailable.
        val durationLabel = if (buzzer.durationAvailable) FontStyle.Normal else FontStyle.Italic
        // The 30dp minimum width keeps the buttons from shifting when a shorter duration string
        // replaces a longer one. While the duration is unavailable, the text is italic and uses
        // the dimmer ink4 color.
        Text(
            buzzer.durationText,
            Modifier
                .widthIn(min = 30.dp)
                .valueNudge(buzzer.durationText, 3.dp),
            style = RgType.monoValue13.copy(fontSize = 10.sp, fontStyle = durationLabel),
            color = if (buzzer.durationAvailable) RgColors.ink else RgColors.ink4,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )

        // The plus button mirrors the minus button but checks canLengthen, and a tap reports +1.
        val longerEnabled = enabled && buzzer.durationAvailable && buzzer.canLengthen
        DurationButton(
            increase = true,
            enabled = longerEnabled,
            label = "Longer mute",
        ) { onMuteDuration(1) }
    }
}

@Composable
private fun DurationButton(
    increase: Boolean,
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // Alpha eases over 200ms between 1 (enabled) and 0.35 (disabled). It fades only the inner 20dp
    // circle, not the whole touch area.
    val alpha by animateFloatAsState(
        targetValue = if (enabled) 1f else 0.35f,
        animationSpec = tween(200),
        label = "duration-alpha",
    )
    // The tappable area is 28 by 36dp, larger than the 20dp circle the user sees. When enabled is
    // false, clickable ignores taps. The label is used both as the click label and as the content
    // description.
    Box(
        Modifier
            .size(width = 28.dp, height = 36.dp)
            .clip(RgShapes.circle)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = label,
            ) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
            .semantics(mergeDescendants = false) {
                contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(20.dp)
                .alpha(alpha)
                .clip(RgShapes.circle)
                .background(RgColors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            // The icon's content description is null because the surrounding Box already carries
            // the label, so screen readers announce it only once.
            Icon(
                if (increase) Icons.Outlined.Add else Icons.Outlined.Remove,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = RgColors.ink2,
            )
        }
    }
}

/**
 * VPD automation toggle: a round button with the memory glyph and an ON/OFF caption pill
 * at its bottom-trailing corner. The caption's fill, ring and text color animate with
 * the state.
 */
@Composable
private fun VpdAutomationButton(
    vpdAutomation: ToggleView,
    onToggle: () -> Unit,
) {
    // Each of the three colors animates with the same 250ms tween, so fill, ring and text change
    // together when on flips.
    val haptic = LocalHapticFeedback.current
    // Animate the ON/OFF colors so a change eases in rather than snapping.
    val autoFill by animateColorAsState(
        if (vpdAutomation.on) RgColors.cyanDimOnSurface else RgColors.elev,
        tween(250),
        label = "auto-fill",
    )
    // The ring uses autoButtonBorder when on and the neutral hairline color when off.
    val autoBorder by animateColorAsState(
        if (vpdAutomation.on) RgColors.autoButtonBorder else RgColors.hairline,
        tween(250),
        label = "auto-border",
    )
    // The caption text is cyan when on and ink2 when off.
    val autoText by animateColorAsState(
        if (vpdAutomation.on) RgColors.cyan else RgColors.ink2,
        tween(250),
        label = "auto-text",
    )

    // The state description is the fixed text "On" or "Off", so screen readers announce the
    // automation state alongside the button label.
    Box(
        Modifier.semantics(mergeDescendants = false) {
            stateDescription = if (vpdAutomation.on) "On" else "Off"
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // selected follows on, and enabled follows available. Neither depends on the header's
        // writesEnabled flag.
        RgRoundIconButton(
            Icons.Outlined.Memory,
            "VPD Automation",
            {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onToggle()
            },
            Modifier.testTag("grow-vpd-auto"),
            enabled = vpdAutomation.available,
            selected = vpdAutomation.on,
            staged = vpdAutomation.staged,
        )
        // The caption is pushed 8dp right and 6dp down from the button's bottom-end corner.
        // Because offset does not affect layout, it overlaps the button's edge without enlarging
        // the Box.
        Text(
            if (vpdAutomation.on) "ON" else "OFF",
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 8.dp, y = 6.dp)
                .clip(RgShapes.pill)
                .background(autoFill)
                .border(1.dp, autoBorder, RgShapes.pill)
                .padding(horizontal = 4.dp),
            style = RgType.monoBadge.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium),
            color = autoText,
            maxLines = 1,
        )
    }
}
