package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Error row of the diary list. Retrying only increments the counter, and whatever reads it decides
 * what reloads.
 */
internal class DiaryScreenErrorItem(
    private val message: String,
    private val retry: MutableIntState
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    // Skip when no input changed and the composer allows skipping.
    if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd() } else {
   if (isTraceInProgress()) traceEventStart(-512088548, changed, -1, "com.calrenia.app.ui.DiaryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiaryScreens.kt:431)")
    // Each tap adds one, so repeated retries keep producing new values.
    ErrorCard(message) { retry.intValue = retry.intValue + 1 }
   if (isTraceInProgress()) traceEventEnd()
    }
  }
}
