package com.calrenia.app.ui.grow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The content of one dashboard list item, run inside the item's [LazyItemScope]. */
internal interface LazyItemContent {
    @Composable
    fun LazyItemScope.invoke()
}
