package com.calrenia.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Maps an item index of the inlined grid `items` to the span of the item at that index.
 */
class ItemSpanLookup<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * The span comes from the item, not the index. The scope supplies line limits such as
   * maxLineSpan.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, items[index])
}
