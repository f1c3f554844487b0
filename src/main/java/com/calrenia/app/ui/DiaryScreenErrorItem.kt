/*
 * Shows an error card as a lazy list item; its action raises the shared retry counter by one for
 * its readers.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class DiaryScreenErrorItem(
    private val message: String,
    private val retry: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    ErrorCard(message) { retry.intValue = retry.intValue + 1 }
  }
}
