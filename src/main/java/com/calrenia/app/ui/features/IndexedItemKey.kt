/*
 * Builds a list key by passing the index and its item to key.
 */
package com.calrenia.app.ui.features

class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
