/*
 * Shared Compose pieces for the grow sections. Device and step enums and indicator keys map to
 * Material icons. GrowStepper wraps a value block between two haptic step buttons, and
 * fitStepperValue holds the pure px rules for fitting that block's value and unit into its slot.
 * valueNudge animates a value when its key changes. TimeFieldCell keeps a local picking flag that
 * opens TimePickerDialog24 and reports the chosen hour and minute back through onPick. ScheduleRow
 * and FanGlyph supply layout and drawing.
 */
package com.calrenia.app.ui.grow.sections

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.DeviceThermostat
import androidx.compose.material.icons.outlined.DoorFront
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.Window
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.calrenia.app.ui.grow.DeviceIcon
import com.calrenia.app.ui.grow.StepIcon
import com.calrenia.app.ui.grow.TimeFieldView
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgHairline
import com.calrenia.app.ui.theme.RgLabel
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.ui.theme.RgStepButton
import com.calrenia.app.ui.theme.RgType
import com.calrenia.app.ui.theme.StagedPip

import kotlinx.coroutines.launch

/** Smallest scale the stepper value may shrink to while keeping its unit. */
const val STEPPER_MIN_SCALE: Float = 0.75f

internal val growGutter = 18.dp

/**
 * A null tag leaves the modifier unchanged, so derived tags such as "$it-dec" only appear when the
 * caller gave a base tag.
 */
internal fun Modifier.optionalTestTag(tag: String?): Modifier =
  if (tag != null) testTag(tag) else this

/**
 * There is no else branch, so every DeviceIcon case must be listed here or the expression will not
 * compile.
 */
internal fun DeviceIcon.vector(): ImageVector =
  when (this) {
    DeviceIcon.Lightbulb -> Icons.Outlined.Lightbulb
    DeviceIcon.Droplet -> Icons.Outlined.WaterDrop
    DeviceIcon.Humidifier -> Icons.Outlined.Air
    DeviceIcon.Infrared -> Icons.Outlined.Sensors
    // DeepRed shares the lightbulb icon with Lightbulb.
    DeviceIcon.DeepRed -> Icons.Outlined.Lightbulb
    DeviceIcon.Cpu -> Icons.Outlined.Memory
    DeviceIcon.Power -> Icons.Outlined.PowerSettingsNew
    DeviceIcon.Finger -> Icons.Outlined.TouchApp
  }

/**
 * None yields null, so callers take a nullable icon; GrowIconLabel then draws the label alone.
 */
internal fun StepIcon.vector(): ImageVector? =
  when (this) {
    StepIcon.Sun -> Icons.Outlined.LightMode
    StepIcon.Moon -> Icons.Outlined.DarkMode
    StepIcon.None -> null
  }

/** Section indicator key → Material icon; unknown keys get a circle. */
internal fun indicatorIcon(key: String): ImageVector =
  when (key) {
    "motion" -> Icons.AutoMirrored.Outlined.DirectionsRun
    "shield" -> Icons.Outlined.Shield
    "thermo" -> Icons.Outlined.DeviceThermostat
    "window" -> Icons.Outlined.Window
    "zap" -> Icons.Outlined.Bolt
    "bell" -> Icons.Outlined.Notifications
    "door" -> Icons.Outlined.DoorFront
    "fire" -> Icons.Outlined.LocalFireDepartment
    "alert" -> Icons.Outlined.Warning
    "power" -> Icons.Outlined.PowerSettingsNew
    "smoke" -> Icons.Outlined.Cloud
    "water" -> Icons.Outlined.WaterDrop
    else -> Icons.Outlined.Circle
  }

// ──────────────────── Numeric Stepper ────────────────────

/** A − value + row: 36dp step buttons with a mono value between. A disabled
 *  stepper disables both step buttons. [highlighted] amber-tints a staged
 *  value. */
@Composable
internal fun GrowStepper(
  valueText: String,
  unitText: String?,
  onDecrement: () -> Unit,
  onIncrement: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  highlighted: Boolean = false,
  canDecrement: Boolean = true,
  canIncrement: Boolean = true,
  testTag: String? = null,
  buttonSize: Dp = 36.dp,
  shape: Shape? = null,
  containerColor: Color = RgColors.surface2,
  valueStyle: TextStyle = RgType.monoValue16,
  // Value slot floor.
  valueMinWidth: Dp = 52.dp,
  arrangement: Arrangement.Horizontal = Arrangement.SpaceBetween,
  buttonDescription: String? = null,
  // Gap between value and unit.
  gap: Dp = 6.dp,
) {
  // Haptics are read once here; each step click ticks TextHandleMove before its callback runs.
  val haptics = LocalHapticFeedback.current
  // With the default SpaceBetween the buttons sit at the edges. The value block's weight(1f, fill
  // = false) lets it take spare width without being forced to fill it, and widthIn keeps it at
  // least valueMinWidth wide.
  Row(
    modifier = modifier,
    horizontalArrangement = arrangement,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The button is live only when both enabled and canDecrement hold; a testTag of "temp" becomes
    // "temp-dec".
    RgStepButton(
      increment = false,
      onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); onDecrement() },
      modifier = Modifier.optionalTestTag(testTag?.let { "$it-dec" }),
      enabled = enabled && canDecrement,
      size = buttonSize,
      shape = shape,
      containerColor = containerColor,
      contentDescription = buttonDescription,
    )
    // Measured value block with an optional unit; the value tints amber over
    // 250 ms when highlighted.
    StepperValue(
      valueText = valueText,
      unitText = unitText,
      style = valueStyle,
      highlighted = highlighted,
      gap = gap,
      modifier = Modifier.weight(1f, fill = false).widthIn(min = valueMinWidth),
    )
    // Mirrors the decrement button with canIncrement and the "-inc" suffix.
    RgStepButton(
      increment = true,
      onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); onIncrement() },
      modifier = Modifier.optionalTestTag(testTag?.let { "$it-inc" }),
      enabled = enabled && canIncrement,
      size = buttonSize,
      shape = shape,
      containerColor = containerColor,
      contentDescription = buttonDescription,
    )
  }
}

/** Pure fit policy for the stepper value block. Widths in px.
 *
 *  - Block plus padding on both sides fits → scale 1, full padding.
 *  - Block alone fits → scale 1, padding shrunk to center it.
 *  - Zero-width value → scale 1, the unit is dropped if there is one.
 *  - No unit → scale the value into the slot, never above 1.
 *  - Scale that leaves room for the unit is ≥ [minScale] → use it.
 *  - Otherwise drop the unit: the value keeps natural size if it fits (the
 *    offset centers the wider of value and unit), else it is scaled to the
 *    slot. */
internal fun fitStepperValue(
  valueWidth: Int,
  unitWidth: Int?,
  gap: Int,
  padding: Int,
  maxWidth: Int,
  minScale: Float = STEPPER_MIN_SCALE,
): StepperValueFit {
  // This is the width the unit adds, including the gap, or 0 without a unit; unit 20 with gap 6
  // gives 26.
  val unitSpan = unitWidth?.let { gap + it } ?: 0
  // With a value of 60 and the unit above, intrinsic is 86.
  val intrinsic = valueWidth + unitSpan
  // With padding 8 and maxWidth 110, 16 + 86 = 102 fits, so full padding is kept.
  if (padding * 2 + intrinsic <= maxWidth) return StepperValueFit(1f, padding, false)
  if (intrinsic <= maxWidth) {
    // With maxWidth 90, 86 fits and the padding becomes (90 − 86) / 2 = 2. Integer division
    // floors, and the result is clamped to [0, padding].
    return StepperValueFit(1f, ((maxWidth - intrinsic) / 2).coerceIn(0, padding), false)
  }
  // The value is empty but the block still overflows, so only the unit can be dropped. This check
  // also keeps valueWidth from being a zero divisor below.
  if (valueWidth <= 0) return StepperValueFit(1f, 0, unitWidth != null)

  // This is the scale that leaves room for the unit. With maxWidth 70: (70 − 26) / 60 ≈ 0.733.
  // Without a unit it is simply maxWidth / valueWidth.
  val valueOnlyScale = (maxWidth - unitSpan).toFloat() / valueWidth
  // The scale is clamped to [0, 1], so a slot narrower than 0 collapses the value to scale 0.
  if (unitWidth == null) return StepperValueFit(valueOnlyScale.coerceIn(0f, 1f), 0, false)

  // Reaching here means maxWidth < valueWidth + unitSpan, so this scale is already below 1. With
  // maxWidth 75, 49 / 60 ≈ 0.816 ≥ 0.75 keeps the unit.
  if (valueOnlyScale >= minScale) return StepperValueFit(valueOnlyScale, 0, false)

  // With maxWidth 70, 0.733 < 0.75 drops the unit. The value of 60 fits, so the offset is (70 −
  // max(60, 20)) / 2 = 5, clamped to padding.
  if (valueWidth <= maxWidth) {
    val offset = ((maxWidth - maxOf(valueWidth, unitWidth)) / 2).coerceIn(0, padding)
    return StepperValueFit(1f, offset, true)
  }
  // The value alone overflows; with maxWidth 50 it scales to 50 / 60 ≈ 0.833, unit dropped.
  return StepperValueFit((maxWidth.toFloat() / valueWidth).coerceIn(0f, 1f), 0, true)
}

/**
 * Lays out the stepper's value text and optional unit as one or two children of a custom Layout.
 */
@Composable
private fun StepperValue(
  valueText: String,
  unitText: String?,
  style: TextStyle,
  highlighted: Boolean,
  gap: Dp,
  modifier: Modifier = Modifier,
) {
  // Only the value text takes this animated tint; the unit keeps its style's color.
  val tint by androidx.compose.animation.animateColorAsState(
    targetValue = if (highlighted) RgColors.amber.copy(alpha = 0.92f) else RgColors.ink,
    animationSpec = androidx.compose.animation.core.tween(250),
    label = "stepper-tint",
  )
  // The policy is rebuilt only when gap changes; the value and unit reach it as children rather
  // than as constructor inputs.
  val policy =
    remember(gap) { StepperValuePolicy(gap) }
  // The value is always the first child. The unit is a second child only when unitText is non-null
  // and non-empty, so the policy sees one or two measurables.
  androidx.compose.ui.layout.Layout(
    modifier = modifier,
    content = {
      Text(
        text = valueText,
        color = tint,
        style = style,
        modifier = Modifier.valueNudge(valueText),
        softWrap = false,
        maxLines = 1,
      )
      if (!unitText.isNullOrEmpty()) {
        // The unit uses monoLabel with zero letter spacing and is not highlighted.
        Text(
          text = unitText,
          style = RgType.monoLabel.copy(letterSpacing = 0.sp),
          softWrap = false,
          maxLines = 1,
        )
      }
    },
    measurePolicy = policy,
  )
}

/** On a [key] change the content slides up from [distance] below into place
 *  while fading in from 0.35 opacity over 180 ms. The first composition is
 *  not animated. */
@Composable
internal fun Modifier.valueNudge(key: Any?, distance: Dp = 6.dp): Modifier {
  // The offset is a fraction of distance: 1 is fully below, 0 is in place.
  val offset = remember { Animatable(0f) }
  val fade = remember { Animatable(1f) }
  // LaunchedEffect also runs when it first enters composition; this flag turns that first run into
  // a no-op.
  var first by remember { mutableStateOf(true) }
  LaunchedEffect(key) {
    if (first) {
      first = false
    } else {
      // Snapping first restarts the motion from below even if a key change lands mid-animation.
      offset.snapTo(1f)
      fade.snapTo(0.35f)
      // The slide runs in a child coroutine so it plays alongside the 180 ms fade. A new key
      // cancels the effect along with this child.
      launch {
        offset.animateTo(0f, tween(160))
      }
      fade.animateTo(1f, tween(180))
    }
  }
  // The animatables are read inside the graphicsLayer block, so frames update the layer without
  // recomposing the caller.
  return this.graphicsLayer {
    translationY = offset.value * distance.toPx()
    alpha = fade.value
  }
}

/** Switch callback that ticks a haptic before [onToggle]. Disabled switches
 *  get no callback at all. */
@Composable
internal fun hapticToggle(enabled: Boolean, onToggle: () -> Unit): ((Boolean) -> Unit)? {
  val haptics = LocalHapticFeedback.current
  // A null callback gives the switch nothing to call, leaving it non-interactive.
  if (!enabled) return null
  // The Boolean argument is ignored, so the caller's onToggle must flip its own state.
  return {
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    onToggle()
  }
}

// ──────────────────── Labels and time fields ────────────────────

/** Small label with an optional leading icon. */
@Composable
internal fun GrowIconLabel(
  text: String,
  icon: ImageVector?,
  modifier: Modifier = Modifier,
  tint: Color = RgColors.ink3,
  iconSize: Dp = 14.dp,
) {
  // The 5dp gap only appears when an icon is present. Tint colors only the icon; the label text is
  // drawn by RgLabel untinted.
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(5.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (icon != null) {
      // The icon is decorative, so it has no content description.
      Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = tint)
    }
    RgLabel(text)
  }
}

/** Tappable HH : MM cell that opens a 24-hour picker. Unavailable fields are
 *  dimmed and not clickable; staged values are amber with a pip. */
@Composable
internal fun TimeFieldCell(
  field: TimeFieldView,
  icon: ImageVector?,
  tint: Color,
  onPick: (Int, Int) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // The picking flag is held with remember, not rememberSaveable, so an open picker closes on
  // configuration change.
  var picking by remember { mutableStateOf(false) }
  val hour = field.hour
  val minute = field.minute
  // Both conditions must hold. Only field.available dims the cell to 0.4; enabled = false leaves
  // it at full opacity but not clickable.
  val interactive = enabled && field.available
  // Accessibility reads label plus field.value, and the click action is announced as "Change
  // <label>".
  Box(
    modifier = modifier
      .alpha(if (field.available) 1f else 0.4f)
      .clickable(
        enabled = interactive,
        onClickLabel = "Change ${field.label}",
        role = Role.Button,
      ) { picking = true }
      .semantics { contentDescription = "${field.label} ${field.value}" },
  ) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
      GrowIconLabel(field.label, icon, tint = tint, iconSize = 11.dp)
      Row(
        modifier = Modifier.padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        val valueColor =
          if (field.staged) RgColors.amber.copy(alpha = 0.92f) else RgColors.ink
        // Both parts are needed; if either is null a dash in ink4 is shown instead.
        if (hour != null && minute != null) {
          // padStart turns 7 into "07".
          Text(hour.toString().padStart(2, '0'), color = valueColor, style = RgType.monoValue24)
          Text(" : ", Modifier.alpha(0.65f), color = valueColor, style = RgType.monoValue24)
          Text(minute.toString().padStart(2, '0'), color = valueColor, style = RgType.monoValue24)
        } else {
          Text("\u2014", color = RgColors.ink4, style = RgType.monoValue24)
        }
      }
    }
    // Inside the Box, the pip overlays the top-end corner of the column.
    if (field.staged) {
      StagedPip(Modifier.align(Alignment.TopEnd).padding(top = 7.dp, end = 8.dp))
    }
  }
  // The dialog is composed only while picking and interactive both hold.
  if (picking && interactive) {
    // A missing hour or minute opens the picker at 0.
    TimePickerDialog24(
      title = field.label,
      initialHour = hour ?: 0,
      initialMinute = minute ?: 0,
      onDismiss = { picking = false },
      onConfirm = { h, m ->
        picking = false
        onPick(h, m)
      },
    )
  }
}

/** Full-width row split into two weighted halves by a vertical hairline,
 *  with a hairline above. */
@Composable
internal fun ScheduleRow(
  left: @Composable (Modifier) -> Unit,
  right: @Composable (Modifier) -> Unit,
) {
  // The hairline draws above the two halves.
  Column(Modifier.fillMaxWidth()) {
    RgHairline()
    // IntrinsicSize.Min gives the row a definite height, so the vertical hairline's fillMaxHeight
    // matches the taller half.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
      // Each slot receives a weight(1f) modifier it must apply for the halves to split the width
      // evenly around the divider.
      left(Modifier.weight(1f))
      RgHairline(Modifier.fillMaxHeight(), true)
      right(Modifier.weight(1f))
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerDialog24(
  title: String,
  initialHour: Int,
  initialMinute: Int,
  onDismiss: () -> Unit,
  onConfirm: (Int, Int) -> Unit,
) {
  // The hour and minute only seed the state when it is first created; the dialog lives only while
  // a cell is picking, so each opening starts fresh.
  val state = rememberTimePickerState(initialHour, initialMinute, is24Hour = true)
  Dialog(onDismissRequest = onDismiss) {
    Surface(
      shape = RgShapes.xl,
      color = RgColors.surface,
      contentColor = RgColors.ink,
    ) {
      // The call returns a composable lambda, which the trailing () invokes inside the Surface.
      TimePickerDialog24Content(title, state, onDismiss, onConfirm)()
    }
  }
}

// ──────────────────── Motif glyphs ────────────────────

/** Fan glyph: three blades around a hub. [angle] rotates the blades, in
 *  degrees. */
@Composable
internal fun FanGlyph(color: Color, modifier: Modifier = Modifier, angle: Float = 0f) {
  androidx.compose.foundation.Canvas(modifier = modifier) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // r is the blade reach and bladeW the blade width. At 24px: r ≈ 10.08, bladeW ≈ 5.28.
    val r = size.minDimension * 0.42f
    val bladeW = size.minDimension * 0.22f
    // The outer rotate applies angle; the inner one spaces the three blades at 0°, 120° and 240°
    // about the center.
    rotate(angle, Offset(cx, cy)) {
      repeat(3) { i ->
        rotate(120f * i, Offset(cx, cy)) {
          // Each oval starts r above the center and spans 0.92r, stopping just short of the
          // center. At 24px it runs from y ≈ 1.92 to ≈ 11.19, with the center at 12.
          drawOval(
            color = color,
            topLeft = Offset(cx - bladeW / 2f, cy - r),
            size = androidx.compose.ui.geometry.Size(bladeW, r * 0.92f),
          )
        }
      }
    }
    // The hub is drawn after and outside the rotation, so angle does not move it. A
    // surface-colored disc of 0.11 masks the blade roots, then a 0.07 disc in the glyph color sits
    // on top.
    drawCircle(RgColors.surface, size.minDimension * 0.11f, Offset(cx, cy))
    drawCircle(color, size.minDimension * 0.07f, Offset(cx, cy))
  }
}
