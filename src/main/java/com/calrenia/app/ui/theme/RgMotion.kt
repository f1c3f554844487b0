package com.calrenia.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/**
 * Animation durations and easings. Durations are milliseconds as `Int` (fed straight into a
 * `tween`); eases are cubic-béziers.
 *
 * - [tabMillis] 280 / [tabOvershoot] `0.4,1.2,0.5,1` — tab slide (small overshoot).
 * - [knobMillis] 250 / [knobOvershoot] `0.4,1.5,0.5,1` — toggle knob (slightly more overshoot).
 * - [collapseMillis] 300 — show/hide.
 * - [pulseMillis] 2000 — pulse.
 */
public object RgMotion {
  public const val tabMillis: Int = 280

  public const val knobMillis: Int = 250

  public const val collapseMillis: Int = 300

  public const val pulseMillis: Int = 2000

  /**
   * The second y value of 1.2 is above 1, so the slide passes its target before settling back.
   */
  public val tabOvershoot: Easing = CubicBezierEasing(0.4f, 1.2f, 0.5f, 1f)

  /**
   * 1.5 overshoots further than tabOvershoot's 1.2, so the knob bounces more.
   */
  public val knobOvershoot: Easing = CubicBezierEasing(0.4f, 1.5f, 0.5f, 1f)
}
