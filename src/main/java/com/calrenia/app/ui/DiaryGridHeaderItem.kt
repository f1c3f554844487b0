/*
 * A lazy grid item that renders the given header composable unchanged.
 */
package com.calrenia.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.DiaryGridHeaderItem(header: @Composable () -> Unit) {
    header()
}
