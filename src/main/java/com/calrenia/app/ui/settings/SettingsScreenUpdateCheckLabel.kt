/*
 * Supplies the label of the settings card's check-for-updates button from the shared update state.
 * The label reads "Checking…" only while the state is Checking and "Check for updates" for every
 * other state. Reading updateState.value during composition means each state change recomposes
 * just this label.
 */
package com.calrenia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.calrenia.app.update.UpdateState
import kotlin.jvm.functions.Function3

/**
 * Holds the state rather than a copy of its value, so the label follows every later change.
 */
internal class SettingsScreenUpdateCheckLabel(private val updateState: State<out UpdateState>) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    Button: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    val `$dirty` = `$changed`
    // Skips composing the label when the change flags mark inputs unchanged and the composer is
    // skipping, keeping the earlier text.
    if ((`$dirty` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1107570622, `$dirty`, -1, "com.calrenia.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:126)")
      }
      // For example, a Downloading state shows "Check for updates" even though the card disables
      // the button then; only Checking switches the wording.
      Text(
        text = if (this.updateState.value is UpdateState.Checking) "Checking…" else "Check for updates",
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
      // Ends the trace section only when a trace is running, matching the conditional start above.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }

}
