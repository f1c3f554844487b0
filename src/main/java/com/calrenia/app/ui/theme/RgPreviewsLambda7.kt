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
internal object RgPreviewsLambda7 {
  @Composable
  operator fun invoke() {
      RgCard(content=`ComposableSingletons$RgPreviewsKt`.lambda_2)
      // Remembered so the toggle survives recomposition. Starting at true shows the lit state
      // first.
      var lightOn: Boolean by remember { mutableStateOf(true) }
      RgBlock {
        val icon: ImageVector = Icons.Outlined.Lightbulb
        // Title, subtitle, active flag and switch all read lightOn, so they never disagree.
        val title: String = if (lightOn) "Light ON" else "Light OFF"
        val subtitle: CharSequence = rgPowerSub(
          rightLine=if (lightOn) "184.3 W" else "0 W",
          leftLine="photoperiod 06:00 → 23:59",
          active=lightOn
        )
        // A row tap flips lightOn and the switch below sets it directly, so both write the same
        // state.
        val onToggle: () -> Unit = {
          lightOn = !lightOn
        }
        RgBlockRow(
          icon=icon,
          title=title,
          subtitle=subtitle,
          active=lightOn,
          onToggle=onToggle
        ) {
          // This uses the reported value rather than flipping, so a repeated callback cannot
          // invert the state.
          RgSwitch(
            checked=lightOn,
            onCheckedChange={ it: Boolean ->
              lightOn = it
            }
          )
        }
        // Hairlines go only between rows, never after the last one.
        RgHairline()
        RgBlockRow(
          icon=Icons.Outlined.Memory,
          active=false,
          title="Fan Automation",
          indented=true,
          subtitle="Temperature protection and VPD assistance"
        ) {
          RgPill(
            text="Disabled",
            tone=RgTone.Off,
            textStyle=RgType.uiMeta
          )
        }
        RgHairline()
        RgBlockRow(
          icon=Icons.Outlined.WaterDrop,
          active=false,
          title="Dehumidifier",
          subtitle="switch.dehumidifier",
          monoSubtitle=true,
          iconSize=36.dp
        ) {
          RgStatusDot(color=RgTone.Warn.color)
        }
      }
      // Kept apart from lightOn so collapsing the section leaves the light row untouched. It
      // starts expanded so the timers show.
      var expanded: Boolean by remember { mutableStateOf(true) }
      RgCollapsible(
        title="Infrared Light",
        subtitle="4 timers",
        expanded=expanded,
        onToggle={
          expanded = !expanded
        }
      ) {
        RgBlock {
          RgBlockRow(
            icon=Icons.Outlined.Lightbulb,
            title="IR timer 1",
            titleTone=RgTone.Off,
            subtitle="23:00 → 07:00",
            active=true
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
            subtitle="07:00 → 12:00",
            active=true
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
