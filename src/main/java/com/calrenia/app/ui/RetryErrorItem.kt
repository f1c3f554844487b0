/*
 * A grid item that shows the message in an error card whose retry action increments the shared
 * retry counter.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun LazyGridItemScope.RetryErrorItem(
    message: String,
    retry: MutableIntState,
) {
    ErrorCard(message) { retry.intValue++ }
}
