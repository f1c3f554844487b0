package com.calrenia.app.ui

/**
 * Maps an item index of the inlined grid `items` to the key of the item at that index.
 */
class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
  /**
   * An index outside items throws. Key results must be unique within the grid.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
