/*
 * Supplies the label of the settings card's outlined updates button from the shared update state.
 * The wording depends only on the state's hasUpdate flag, read during composition, so the label
 * recomposes whenever the state object changes. Styling is left entirely to the defaults.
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
 * Keeps the state holder, so the hasUpdate check always runs against the current state.
 */
internal class SettingsScreenUpdatesLabel(private val updateState: State<out UpdateState>) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    OutlinedButton: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    val `$dirty` = `$changed`
    // Composes the label unless the change flags mark inputs unchanged and the composer is
    // skipping, in which case the previous text is kept.
    if ((`$dirty` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(474097984, `$dirty`, -1, "com.calrenia.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:133)")
      }
      // For example, hasUpdate true gives "View update" and false gives "Update details", whatever
      // the state's type.
      Text(
        text = if (this.updateState.value.hasUpdate) "View update" else "Update details",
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
      // Closes the trace section opened above; both calls are made only while tracing is active.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }

}
