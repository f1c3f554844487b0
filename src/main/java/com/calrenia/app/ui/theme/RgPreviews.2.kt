/*
 * Previews screens and components at a 393dp width for design-time rendering, using sample
 * chambers from SampleDeviceModels.generate() or literal strings, with no-op callbacks. Each
 * function is private, takes no parameters and shares no state with the others.
 */
package com.calrenia.app.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * Unlike the All Types preview, this passes monitor = null explicitly; that one uses the
 * parameter's default.
 */
@Preview(name = "Dashboard", showBackground = true, widthDp = 393)
@Composable private fun RgPreviewDashboard() { RgDeviceListScreen(chambers = SampleDeviceModels.generate(), monitor = null) }

/**
 * first() throws NoSuchElementException if no chamber is generated for HESTIA_SERIAL, failing this
 * preview; 420 minutes is seven hours.
 */
@Preview(name = "Chamber Detail", showBackground = true, widthDp = 393)
@Composable private fun RgPreviewDetail() { RgChamberDetailScreen(co2StageMinutes = 420, chamber = SampleDeviceModels.generate(SampleDeviceModels.HESTIA_SERIAL).first()) }

/**
 * distinct() keeps first-seen order, so sample types [A, B, A] become [A, B].
 */
@Preview(name = "New Device Wizard", showBackground = true, widthDp = 393)
@Composable private fun RgPreviewWizard() { RgNewDeviceWizardScreen(availableTypes = SampleDeviceModels.generate().map { it.deviceType }.distinct()) }

@Preview(name = "Card — All Types", showBackground = true, widthDp = 393)
@Composable private fun RgPreviewAllCards() { RgDeviceListScreen(chambers = SampleDeviceModels.generate()) }

/**
 * Every provider lambda returns null, pairing empty data with the STALE leaf state.
 */
@Preview(name = "Quest Strip — Stale", showBackground = true, widthDp = 393, heightDp = 80)
@Composable private fun RgPreviewQuestStripStale() { RgQuestStrip(configTitle = { null }, metrics = { null }, mode = { null }, leafState = LeafState.STALE) }

/**
 * The switch's checked value is constant and its callback does nothing, so toggling it in an
 * interactive preview leaves it on.
 */
@Preview(name = "Block Row — ON", showBackground = true, widthDp = 393, heightDp = 90)
@Composable private fun RgPreviewBlockRowOn() { RgBlockRow(icon = Icons.Outlined.Lightbulb, on = true, name = "Infrared ON", sub = rgPowerSub("0 W", "2 timed windows", true)) { RgSwitch(checked = true, onCheckedChange = {}) } }

/**
 * on, rgPowerSub's last argument and checked are all false here, mirroring the ON row.
 */
@Preview(name = "Block Row — OFF", showBackground = true, widthDp = 393, heightDp = 90)
@Composable private fun RgPreviewBlockRowOff() { RgBlockRow(icon = Icons.Outlined.Lightbulb, on = false, name = "White LEDs OFF", sub = rgPowerSub("0 W", "1 timed window", false)) { RgSwitch(checked = false, onCheckedChange = {}) } }

@Preview(name = "Page Head — Overview", showBackground = true, widthDp = 393, heightDp = 120)
@Composable private fun RgPreviewPageHead() { RgPageHead(appTitle = "CalreNia", chamberCrumb = "Chamber One", chamberTab = null) }

/**
 * Same head as the overview preview but with a tab name where that one passes null.
 */
@Preview(name = "Page Head — Cultivation", showBackground = true, widthDp = 393, heightDp = 120)
@Composable private fun RgPreviewPageHeadCultivation() { RgPageHead(appTitle = "CalreNia", chamberCrumb = "Chamber Two", chamberTab = "Cultivation") }
