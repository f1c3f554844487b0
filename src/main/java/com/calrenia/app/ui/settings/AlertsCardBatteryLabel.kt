/*
 * Supplies the text inside a button of the alerts card, picking one of two fixed labels from the
 * batteryExempt flag. The flag is read through its value during composition, so writing a new
 * value elsewhere recomposes just this label. All text styling falls back to defaults.
 */
package com.calrenia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

/**
 * Keeps the state holder itself rather than its current value, so each call reads whatever
 * batteryExempt holds at that moment.
 */
internal class AlertsCardBatteryLabel(private val batteryExempt: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    OutlinedButton: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    val `$dirty` = `$changed`
    // The body runs when the change flags say the inputs may differ or the composer is not
    // skipping; otherwise skipToGroupEnd keeps the text from the last pass.
    if ((`$dirty` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1782193024, `$dirty`, -1, "com.calrenia.app.ui.settings.AlertsCard.<anonymous>.<anonymous> (SettingsScreen.kt:330)")
      }
      // For example, batteryExempt true shows "Battery optimisation off" and false shows "Allow
      // background use".
      Text(
        text = if (this.batteryExempt.value) "Battery optimisation off" else "Allow background use",
        modifier = null,
        color = 0L,
        fontSize = 0L,
        fontStyle = null,
        fontWeight = null,
        fontFamily = null,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        `$composer` = `$composer`,
        `$changed` = 0,
        `$changed1` = 0,
        `$default` = 0x1FFFE,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }

}
