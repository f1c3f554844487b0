package com.calrenia.app.ui

/**
 * Maps an item index of the inlined grid `items` to the content type of the item at that index.
 */
class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
  /**
   * An index outside items throws. A null result means the item has no content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
