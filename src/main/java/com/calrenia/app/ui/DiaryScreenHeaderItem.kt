/*
 * Wraps a header composable as a lazy list item and ignores the item scope.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DiaryScreenHeaderItem(
    private val header: @Composable () -> Unit
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    header()
  }
}
