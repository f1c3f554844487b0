/*
 * Compose previews that render the theme's components with fixed sample values so they can be
 * checked in the IDE. Most previews pass their content to Gallery, which supplies the theme,
 * background, padding and spacing. PreviewApplyBar and PreviewGallery build their own containers.
 * Every callback is an empty lambda, so the previews only show appearance.
 */
package com.calrenia.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/** Dark canvas colour behind the previews. */
private const val PreviewBg = 0xFF0A0606

/** A preview gallery: the content is laid out in a themed column with 14dp vertical spacing. */
@Composable
private fun Gallery(content: @Composable () -> Unit) {
  // RgTheme wraps the column so every component inside reads the theme, and the background is
  // applied before the padding so it also fills the 18dp padded border.
  RgTheme {
    Column(
      modifier = Modifier.background(RgColors.bg).padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.Start,
    ) { content() }
  }
}

/**
 * PreviewBg is a Long, the type the backgroundColor parameter takes, and widthDp 360 keeps each
 * gallery at one phone-width column.
 */
@Preview(name = "Headers & pills", widthDp = 360, showBackground = true, backgroundColor = PreviewBg)
@Composable
fun PreviewHeadersAndPills() = Gallery {
  RgTopBar("Dashboard", onBack = {}, right = RgAction.Share)
  RgSectionHeader("Crop details", "Palakkaad")
  RgEmptyState("Shed not set", "Edit details to add crop, shed and stage.")
  RgMonoDate("29 July 2024")
  RgEventTitle("India Post Corporation Ltd. IN")
  // RgInv appears twice, here with gateway true and at the end with gateway false, so both forms
  // can be compared in one preview.
  RgInv(gateway = true, text = "inv: ${InvoiceState.Paid.label}")
  RgShedBadge()
  RgStageChip()
  RgInv(gateway = false, text = "card kept pending")
}

@Preview(name = "Cards & blocks", widthDp = 360, showBackground = true, backgroundColor = PreviewBg)
@Composable
fun PreviewCardsAndBlocks() = Gallery {
  RgCard { RgInfoRow("Code", "Palakkaad") }
  RgHero { RgStat("Shed", "TIPS") }
  RgKvRow("Environment", "AC (Wet pad + Fan)")
  RgStatStrip("Section", "Edit SB tasks", "Print", StatsOptions("Harvest, Sprayed, Main task"))
}

@Preview(name = "Steppers & chips", widthDp = 360, showBackground = true, backgroundColor = PreviewBg)
@Composable
fun PreviewSteppersAndChips() = Gallery {
  RgStepper("Plants", "2,768", {}, {})
  RgSeg(0)
  RgChipBar()
  RgTonedToggle(AttrKey.Exposure, Exposure.Open, {})
}

@Preview(name = "Tabs, swap & switches", widthDp = 360, showBackground = true, backgroundColor = PreviewBg)
@Composable
fun PreviewTabsAndSwitches() = Gallery {
  RgModePicker(ActionMode.Record, {})
  RgAttrSwap("crop", Crop.Vanilla, Crop.Pepper, {}, {}, {})
  RgStatusRow()
  RgLinkRow()
}

@Preview(name = "Apply bar", widthDp = 360, showBackground = true, backgroundColor = PreviewBg)
@Composable
fun PreviewApplyBar() = RgTheme {
  // This preview skips Gallery and uses a Box with a fixed 120dp height, which gives the bar room
  // to sit at the bottom. Without the height, the Box would shrink to the bar and BottomCenter
  // would have no visible effect.
  Box(Modifier.fillMaxWidth().height(120.dp)) {
    RgApplyBar("Apply 3 note(s)", modifier = Modifier.align(Alignment.BottomCenter))
  }
}

/** One gallery spanning the component set. */
@Preview(name = "Component gallery", widthDp = 320, heightDp = 640, showBackground = true, backgroundColor = PreviewBg)
@Composable
fun PreviewGallery() = RgTheme {
  // The modifiers apply padding before verticalScroll, so the 12dp padding stays fixed outside the
  // scrolling area. The scroll lets the long list be reached within the 640dp preview height.
  Column(Modifier.background(RgColors.bg).padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    RgCard { Text("surface", color = RgColors.ink) }
    RgModePicker(ActionMode.Record, onChange = {})
    // RgAttrSwap is previewed with three kinds of values: plain strings wrapped in AttrValue here,
    // then Crop values, then Grade values.
    RgAttrSwap("substrate", AttrValue("Coir chip"), AttrValue("Bark"), AttrValue("Perlite"), onSubstrate = {}, onAction = {})
    RgAttrSwap("crop", Crop.Vanilla, Crop.Pepper, Crop.Cardamom, onSubstrate = {}, onAction = {})
    RgAttrSwap("grade", Grade.ZeroOne, Grade.ThreeFour, Grade.TwoThree, onSubstrate = {}, onAction = {})
    RgStepper("plants", "2,768", onMinus = {}, onPlus = {})
    RgSeg(selected = 1)
    RgChipBar()
    // Unlike PreviewApplyBar, this RgApplyBar is placed through its align argument inside a Column
    // rather than with a Box alignment modifier.
    RgApplyBar("Apply 2 notes", align = Alignment.CenterHorizontally)
    RgActionCard(Mode.Record)
    RgActionCard(Mode.Task)
    RgActionCard(Mode.Schedule)
    RgStatusRow(StatusRole.SubstrateHm, "Substrate moisture", "Day 2")
    RgFieldGroup("Status", "Observation")
    RgOneTapIndicator("Plant condition", RgIndicatorLevel.Ok, onOk = {}, onAlert = {}, eyebrow = null, okLabel = "Healthy", alertLabel = "Needs action")
    RgTaskRow("Spray recorded", "08:30")
    RgKpiCard(label = "Open tasks", value = "12", sub = "3 critical", tag = "Due today", tone = SemanticTone.Neutral)
    RgEmptyReel()
  }
}
