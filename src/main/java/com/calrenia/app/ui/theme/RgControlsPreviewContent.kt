/*
 * Renders a preview column of sample controls driven by two remembered booleans. lightOn feeds the
 * first block row's title, power text, on flag and switch, and both the row click and the switch
 * write it back, so the two stay in step. expanded is passed to RgCollapsible and flipped by its
 * onToggle. RgHairline calls sit only between rows, never after the last one.
 */
package com.calrenia.app.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Preview content for the controls: a card, a block of rows separated by
 * hairlines with a toggleable light row, and a collapsible section.
 */
internal object RgControlsPreviewContent {
  @Composable
  operator fun invoke() {
      RgCard(content=RgSetpointBlockPreview.content)
      // remember keeps the value across recompositions; starting true, the preview opens showing
      // "Light ON" and "184.3 W".
      var lightOn: Boolean by remember { mutableStateOf(true) }
      RgBlock {
        val icon: ImageVector = Icons.Outlined.Lightbulb
        val title: String = if (lightOn) "Light ON" else "Light OFF"
        // One flag picks both the power text ("184.3 W" or "0 W") and the on argument, so subtitle
        // and state can't disagree.
        val subtitle: CharSequence = rgPowerSub(
          power=if (lightOn) "184.3 W" else "0 W",
          schedule="photoperiod 06:00 → 23:59",
          on=lightOn
        )
        // Row clicks invert the flag, so two clicks return it to where it started.
        val onToggle: () -> Unit = {
          lightOn = !lightOn
        }
        RgBlockRow(
          icon=icon,
          title=title,
          sub=subtitle,
          on=lightOn,
          onClick=onToggle
        ) {
          // The switch assigns the value it reports rather than inverting, so the switch and the
          // row click both end up in the same lightOn state.
          RgSwitch(
            checked=lightOn,
            onCheckedChange={ it: Boolean ->
              lightOn = it
            }
          )
        }
        RgHairline()
        RgBlockRow(
          icon=Icons.Outlined.Memory,
          on=false,
          title="Fan Automation",
          indented=true,
          sub="Temperature protection and VPD assistance"
        ) {
          RgPill(
            text="Disabled",
            tone=RgTone.Off,
            textStyle=RgType.uiMeta
          )
        }
        RgHairline()
        // This is the only row that overrides subStyle (monoSmall) and iconSize (36.dp); the
        // others keep RgBlockRow's defaults.
        RgBlockRow(
          icon=Icons.Outlined.WaterDrop,
          on=false,
          title="Dehumidifier",
          sub="switch.dehumidifier",
          subStyle=RgType.monoSmall,
          iconSize=36.dp
        ) {
          RgStatusDot(color=RgTone.Warn.color)
        }
      }
      // Starts true, so the timer rows are passed as expanded on first render; each toggle flips
      // it.
      var expanded: Boolean by remember { mutableStateOf(true) }
      RgCollapsible(
        title="Infrared Light",
        sub="4 timers",
        expanded=expanded,
        onToggle={
          expanded = !expanded
        }
      ) {
        RgBlock {
          // Here the title tone is Off while on is true and the pill reads "On", which previews
          // that mixed combination.
          RgBlockRow(
            icon=Icons.Outlined.Lightbulb,
            title="IR timer 1",
            titleTone=RgTone.Off,
            sub="23:00 → 07:00",
            on=true
          ) {
            RgPill(
              text="On",
              tone=RgTone.Active,
              textStyle=RgType.monoChipStrong
            )
          }
          RgHairline()
          RgBlockRow(
            icon=Icons.Outlined.Lightbulb,
            title="IR timer 2",
            titleTone=RgTone.Off,
            sub="07:00 → 12:00",
            on=true
          ) {
            RgPill(
              text="On",
              tone=RgTone.Active,
              textStyle=RgType.monoChipStrong
            )
          }
        }
      }
  }
}
