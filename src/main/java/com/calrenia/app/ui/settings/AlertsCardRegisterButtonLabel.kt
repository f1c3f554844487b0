/*
 * Supplies the label of the register button in the alerts card from the alerts state. The label
 * shows a progress text while alerts.value.registering is true and the normal prompt otherwise.
 * Because the flag is read during composition, starting or finishing registration recomposes this
 * label.
 */
package com.calrenia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.calrenia.app.alerts.AlertUiState
import kotlin.jvm.functions.Function3

/**
 * Holds the state object rather than a snapshot, so every recomposition sees the latest
 * AlertUiState.
 */
internal class AlertsCardRegisterButtonLabel(private val alerts: State<AlertUiState>) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    OutlinedButton: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    val `$dirty` = `$changed`
    // Composes only when the change flags say the inputs may differ or the composer is not
    // skipping; otherwise the previous label is kept by skipping to the group end.
    if ((`$dirty` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1792767411, `$dirty`, -1, "com.calrenia.app.ui.settings.AlertsCard.<anonymous>.<anonymous> (SettingsScreen.kt:283)")
      }
      // For example, registering true gives "Registering…" and false gives "Register this phone".
      Text(
        text = if (this.alerts.value.registering) "Registering…" else "Register this phone",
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
