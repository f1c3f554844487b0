/*
 * Lays out primitive samples top to bottom: two section headers, a row of the five status tones, a
 * row of phase and style pill variants, then the range selector. Both pill rows use 8.dp spacing
 * with top alignment. No state is remembered here, so every sample is fixed.
 */
package com.calrenia.app.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Preview content for the primitives: section headers, pills in every
 * status and phase tone, and the 6H/24H/7D range row.
 */
internal object RgPrimitivesPreviewContent {
  @Composable
  operator fun invoke() {
      // Zero content padding lets the headers line up with the unpadded pill rows below.
      RgSectionHeader(
        eyebrow="Airflow",
        title="swipe for more →",
        contentPadding=PaddingValues(0.dp)
      )
      RgSectionHeader(
        eyebrow="Rooms",
        title="2 rooms",
        contentPadding=PaddingValues(0.dp)
      )
      Row(
        horizontalArrangement=Arrangement.spacedBy(8.dp),
        verticalAlignment=Alignment.Top
      ) {
        RgPill(
          text="Within band",
          tone=RgTone.Ok
        )
        RgPill(
          text="Humidifying",
          tone=RgTone.Active
        )
        RgPill(
          text="Starting",
          tone=RgTone.Warn
        )
        RgPill(
          text="Sensor lost",
          tone=RgTone.Bad
        )
        RgPill(
          text="Disabled",
          tone=RgTone.Off
        )
      }
      Row(
        horizontalArrangement=Arrangement.spacedBy(8.dp),
        verticalAlignment=Alignment.Top
      ) {
        // Phase pills use monoChip, the "Live" pill shows the dotted form with default text style,
        // and "On" matches the monoChipStrong style of the IR timer pills.
        RgPill(
          text="Vegetative",
          tone=RgTone.Veg,
          textStyle=RgType.monoChip
        )
        RgPill(
          text="Flowering",
          tone=RgTone.Bloom,
          textStyle=RgType.monoChip
        )
        RgPill(
          text="Live",
          tone=RgTone.Veg,
          dotted=true
        )
        RgPill(
          text="On",
          tone=RgTone.Active,
          textStyle=RgType.monoChipStrong
        )
      }
      // The selection is taken from this same list, so it always matches one of the options.
      val ranges: List<String> = listOf("6H", "24H", "7D")
      // Index 1 selects "24H"; with the no-op onSelect and a constant selection, taps never change
      // which pill is selected.
      RgRangePills(
        options=ranges,
        selected=ranges.get(1),
        onSelect={ }
      )
  }
}
