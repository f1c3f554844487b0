package com.calrenia.app.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * CalreNia corner shapes: the Material size slots plus extra named shapes for individual components,
 * so UI code doesn't scatter raw `dp` literals.
 */
object RgShapes {
  // ---- Material size slots ----
  val xs = RoundedCornerShape(6.dp)
  /**
   * Slot radii must keep rising from xs to xl, since RgMaterialShapes maps them onto the Material
   * sizes in this order.
   */
  val sm = RoundedCornerShape(10.dp)
  val md = RoundedCornerShape(14.dp)
  val lg = RoundedCornerShape(18.dp)
  val xl = RoundedCornerShape(24.dp)
  /**
   * Percent overload, not dp: each corner is 50% of the shorter side, so ends stay fully round at
   * any height.
   */
  val pill = RoundedCornerShape(50)   // 50%
  val circle = CircleShape

  // ---- Component-specific shapes ----
  val stepper = RoundedCornerShape(9.dp)
  val stepperLarge = RoundedCornerShape(10.dp)
  val iconWell = RoundedCornerShape(12.dp)
  val iconWellSmall = RoundedCornerShape(9.dp)
  val tabs = RoundedCornerShape(12.dp)
  val tabIndicator = RoundedCornerShape(8.dp)
  val switchTrack = RoundedCornerShape(14.dp)
}

/** Material3 Shapes derived from the size slots. Components use `RgShapes` constants directly for the extras. */
val RgMaterialShapes = Shapes(
  extraSmall = RgShapes.xs,
  small = RgShapes.sm,
  medium = RgShapes.md,
  large = RgShapes.lg,
  extraLarge = RgShapes.xl
)
