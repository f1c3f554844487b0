/*
 * Renders the Grow screen's apply bar from an ApplyBarView snapshot plus two connection flags,
 * disconnected and reopening. GrowApplyBar works out the status text, its colour and whether Apply
 * is locked, then picks a stacked or side-by-side layout from the available width. Both layouts
 * reuse ApplyStatus for the two-line text and ApplyActions for the buttons. The buttons only call
 * the caller's onDiscard and onApply lambdas and keep no state of their own.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrenia.app.ui.grow.ApplyBarView
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgType
import com.calrenia.app.ui.theme.rgGlow

/**
 * The Grow apply bar: the status text on the left, "Discard" and a crimson
 * "Apply" with glow on the right. Visibility, labels and enabled states come
 * from [ApplyBarView].
 *
 * [disconnected] replaces the status with "Home Assistant disconnected" and
 * disables Apply; [reopening] shows an amber "Refreshing values…" and also
 * disables Apply.
 */
@Composable
fun GrowApplyBar(
    bar: ApplyBarView,
    disconnected: Boolean,
    onDiscard: () -> Unit,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
    reopening: Boolean = false,
) {
    // The whole bar, divider included, exists only while bar.visible is true; it enters by
    // expanding and fading in, and shrinks and fades out on exit.
    AnimatedVisibility(
        visible = bar.visible,
        modifier = modifier,
        enter = expandVertically(tween(260)) + fadeIn(tween(220)),
        exit = shrinkVertically(tween(220)) + fadeOut(tween(180)),
    ) {
        // Connection lead-in overrides the status; reopening is the softer catch-up.
        val liveStatus = when {
            // The order decides which message wins: disconnected is checked first, so when both
            // flags are true the disconnect text shows rather than the refreshing text.
            disconnected -> DISCONNECTED_STATUS
            reopening -> REOPENING_STATUS
            else -> bar.status
        }
        // A bar error turns the status red only when not reopening, so disconnected=false,
        // reopening=true, hasError=true gives false and the text shows amber instead.
        val statusLive = disconnected || (!reopening && bar.hasError)
        // Color.Unspecified sets no span colour, so the status falls back to the colour in
        // RgType.monoStatus.
        val statusColor = when {
            statusLive -> RgColors.danger
            reopening -> RgColors.amber
            else -> Color.Unspecified
        }
        // Apply stays disabled while disconnected and during the reopen catch-up.
        val applyDiscardLocked = disconnected || reopening
        // One translucent black serves as both the ambient and the spot shadow colour; clip=false
        // keeps the gradient from being clipped to the shadow's shape.
        val shadowColor = Color.Black.copy(alpha = 0.55f)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(10.dp, clip = false, ambientColor = shadowColor, spotColor = shadowColor)
                .background(
                    Brush.verticalGradient(
                        listOf(RgColors.applyBarTop, RgColors.applyBarBottom),
                    ),
                ),
        ) {
            // BoxWithConstraints supplies maxWidth so the layout can be chosen from the space
            // actually given, not the screen size.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Below 320dp the actions move onto a row under the status.
                if (maxWidth < 320.dp) {
                    // In the narrow layout the status and actions stack with 8dp between them.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The status spans the full width here because the actions sit on their
                        // own row below.
                        ApplyStatus(
                            bar = bar,
                            status = liveStatus,
                            statusColor = statusColor,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        ApplyActions(bar, applyDiscardLocked, onDiscard, onApply)
                    }
                } else {
                    // In the wide layout the status and actions share one vertically centred row
                    // with a 12dp gap.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // weight(1f) gives the status only the width the actions leave, so long
                        // text wraps or ellipsizes instead of pushing the buttons off the row.
                        ApplyStatus(
                            bar = bar,
                            status = liveStatus,
                            statusColor = statusColor,
                            modifier = Modifier.weight(1f),
                        )
                        ApplyActions(bar, applyDiscardLocked, onDiscard, onApply)
                    }
                }
            }
            // 1dp crimson line.
            HorizontalDivider(thickness = 1.dp, color = RgColors.crimson)
        }
    }
}

/** The two-line count + status mono text, with a count-change nudge
 *  and the disconnect/reopen tinting. */
@Composable
private fun ApplyStatus(
    bar: ApplyBarView,
    status: String,
    statusColor: Color,
    modifier: Modifier,
) {
    // The first line is the count in semibold ink; the second is the chosen status at 11sp in the
    // given colour.
    val statusLine = buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.W600, color = RgColors.ink)) {
            append(bar.countText)
        }
        // A literal newline splits count and status, so the status can itself wrap onto further
        // lines within the four-line cap.
        append("\n")
        withStyle(SpanStyle(color = statusColor, fontSize = 11.sp)) {
            append(status)
        }
    }
    // maxLines is 4 with an ellipsis, so a long status is cut at the fourth line. The valueNudge
    // modifier is keyed on bar.count, and the test tag lets UI tests find this text.
    Text(
        text = statusLine,
        style = RgType.monoStatus,
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .valueNudge(bar.count, distance = 4.dp)
            .testTag("grow-apply-status"),
    )
}

/** Discard (text link) + Apply (crimson with glow), with the loading
 *  state on Apply. Shared by both layout variants. */
@Composable
private fun ApplyActions(
    bar: ApplyBarView,
    actionsLocked: Boolean,
    onDiscard: () -> Unit,
    onApply: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Discard's enabled state comes only from bar.discardEnabled; the locked flag is not
        // applied to it.
        TextButton(
            onClick = onDiscard,
            enabled = bar.discardEnabled,
            colors = ButtonDefaults.textButtonColors(
                contentColor = RgColors.ink2,
                disabledContentColor = RgColors.ink4,
            ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            modifier = Modifier.testTag("grow-discard"),
        ) { Text("Discard", style = RgType.uiMeta) }
        // Apply needs both bar.applyEnabled and no lock, so it stays disabled while disconnected
        // or reopening whatever the view reports. When disabled it keeps a faded crimson rather
        // than switching to a default grey.
        Button(
            onClick = onApply,
            enabled = bar.applyEnabled && !actionsLocked,
            shape = RgShapes.sm,
            colors = ButtonDefaults.buttonColors(
                containerColor = RgColors.crimson,
                contentColor = RgColors.onAccent,
                disabledContainerColor = RgColors.crimson.copy(alpha = 0.45f),
                disabledContentColor = RgColors.onAccent.copy(alpha = 0.7f),
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            modifier = Modifier.rgGlow(color = RgColors.crimsonDim, blurRadius = 8.dp, offsetY = 10.dp)
                .testTag("grow-apply"),
        ) {
            // While applying, a 12dp spinner with a transparent track sits before the label,
            // separated by a 6dp spacer.
            if (bar.applying) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp,
                    color = RgColors.onAccent.copy(alpha = 0.85f),
                    trackColor = Color.Transparent,
                )
                Spacer(Modifier.width(6.dp))
            }
            // The label text comes entirely from the view, so any change of wording during
            // applying is up to ApplyBarView.
            Text(bar.applyLabel, style = RgType.uiButton)
        }
    }
}

/**
 * These internal constants are the exact strings substituted for bar.status, visible across the
 * module.
 */
internal const val DISCONNECTED_STATUS = "Home Assistant disconnected"
internal const val REOPENING_STATUS = "Refreshing values…"
