/*
 * A lazy list item that renders the given header composable unchanged.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DiaryListHeaderItem(header: @Composable () -> Unit) {
    header()
}
