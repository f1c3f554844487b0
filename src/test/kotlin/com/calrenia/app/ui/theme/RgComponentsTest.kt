/*
 * Composes each shared component alone under CalreNiaTheme, records callback calls in a local list
 * or reads semantics, and asserts which taps get through and what the battery glyph exposes.
 */
package com.calrenia.app.ui.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the shared components hold themselves: selection, disabled states and the battery clamp. */
@RunWith(RobolectricTestRunner::class)
class RgComponentsTest {
  @get:Rule val rule = createComposeRule()

  @Test fun rangePillsSelectAnotherOptionAndIgnoreTheSelectedOne() {
    // Compose state, so setting it from onSelect recomposes the pills the way a caller holding the
    // selection would.
    var selected by mutableStateOf("24H")
    val picks = mutableListOf<String>()
    rule.setContent {
      CalreNiaTheme { RgRangePills(listOf("6H", "24H", "7D"), selected, onSelect = { picks += it; selected = it }) }
    }
    // Tapping the already selected 24H must not call onSelect; only the 7D tap is recorded.
    rule.onNodeWithText("24H").assertIsSelected().performClick()
    rule.onNodeWithText("7D").assertIsNotSelected().performClick()
    rule.onNodeWithText("7D").assertIsSelected()
    rule.onNodeWithText("24H").assertIsNotSelected()
    assertEquals(listOf("7D"), picks)
  }

  @Test fun disabledSwitchesAndRowsIgnoreTaps() {
    val events = mutableListOf<String>()
    rule.setContent {
      CalreNiaTheme {
        Column {
          RgSwitch(false, { events += "switch $it" }, contentDescription = "enabled")
          RgSwitch(false, { events += "disabled $it" }, enabled = false, contentDescription = "disabled")
          // A null handler leaves the switch not enabled, just as enabled = false does.
          RgSwitch(false, null, contentDescription = "no handler")
          RgBlockRow(Icons.Outlined.Lightbulb, "Dehumidifier", onClick = { events += "row" }, disabled = true)
        }
      }
    }
    rule.onNodeWithContentDescription("enabled").performClick()
    // A disabled switch still exposes its off state.
    rule.onNodeWithContentDescription("disabled").assertIsNotEnabled().assertIsOff().performClick()
    rule.onNodeWithContentDescription("no handler").assertIsNotEnabled().performClick()
    rule.onNodeWithText("Dehumidifier").performClick()
    // Only the enabled switch reported, with true toggled from false; the disabled switches and
    // the disabled row stayed silent.
    assertEquals(listOf("switch true"), events)
  }

  @Test fun batteryGlyphClampsItsLevel() {
    rule.setContent {
      CalreNiaTheme {
        Column {
          // Levels are clamped into 0f..1f: 1.4 reads as 1 and -0.2 as 0, while 0.2 passes
          // through.
          RgBatteryGlyph(level = 1.4f, color = RgColors.veg)
          RgBatteryGlyph(level = -0.2f, color = RgColors.danger)
          RgBatteryGlyph(level = 0.2f, color = RgColors.amber)
        }
      }
    }
    // Matches nodes whose progress semantics equal this value on the 0..1 range.
    fun level(value: Float) = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(value, 0f..1f))
    // One node per value shows that each glyph exposed its own clamped level and no two collided.
    rule.onAllNodes(level(1f)).assertCountEquals(1)
    rule.onAllNodes(level(0f)).assertCountEquals(1)
    rule.onAllNodes(level(0.2f)).assertCountEquals(1)
  }
}
