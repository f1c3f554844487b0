/*
 * Gives each status tone a fixed foreground, background and border color from RgColors, so chips,
 * badges and status tiles choose colors by tone alone.
 */
package com.calrenia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Tone palette mapped to chip / badge / status-tile foreground, background and border colors.
 */
enum class RgTone(val color: Color, val background: Color, val border: Color) {
  Ok(RgColors.veg, RgColors.vegDim, RgColors.vegDim),
  Active(RgColors.cyan, RgColors.cyanDim, RgColors.cyanDim),
  Warn(RgColors.amber, RgColors.amberDim, RgColors.amberDim),
  /**
   * Bad alone takes its border from its foreground at half alpha; Ok, Active, Warn, Veg and Bloom
   * reuse their background as border.
   */
  Bad(RgColors.danger, RgColors.dangerDim, RgColors.danger.copy(alpha = 0.5f)),
  Off(RgColors.ink3, RgColors.elev, RgColors.hairline),
  Neutral(RgColors.ink2, RgColors.elev, RgColors.hairline),
  Veg(RgColors.veg, RgColors.vegDim, RgColors.vegDim),
  Bloom(RgColors.bloom, RgColors.bloomDim, RgColors.bloomDim)
}
