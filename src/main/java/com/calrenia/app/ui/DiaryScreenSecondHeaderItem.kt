/*
 * Renders a header item through an explicit composer and change flags: it skips the header when
 * allowed, otherwise calls it inside trace events while tracing is active.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DiaryScreenSecondHeaderItem(
    private val header: @Composable () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * The skip test passes only when bit 0x10 of changed is set and bit 0x01 is clear; for example,
   * 16 skips but 17 does not.
   */
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    // Skip when no input changed and the composer allows skipping.
    if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd() } else {
   if (isTraceInProgress()) traceEventStart(966548251, changed, -1, "com.calrenia.app.ui.DiaryScreen.<anonymous>.<anonymous>.<anonymous> (DiaryScreens.kt:455)")
    header()
   if (isTraceInProgress()) traceEventEnd()
    }
  }
}
