/*
 * Maps an index to the key of that item; out-of-range indexes throw.
 */
package com.calrenia.app.ui.features

class ItemKeyProvider<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
