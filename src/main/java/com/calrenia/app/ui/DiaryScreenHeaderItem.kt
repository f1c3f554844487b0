package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Wraps a header composable as lazy-list item content. The item scope argument is not passed on.
 */
internal class DiaryScreenHeaderItem(
    private val header: @Composable () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    // Skip when no input changed and the composer allows skipping.
    if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd() } else {
   // Opens a trace section around the header call. The matching guarded end closes it.
   if (isTraceInProgress()) traceEventStart(-179029188, changed, -1, "com.calrenia.app.ui.DiaryScreen.<anonymous>.<anonymous>.<anonymous> (DiaryScreens.kt:430)")
    header()
   if (isTraceInProgress()) traceEventEnd()
    }
  }
}
