/*
 * Maps a list index to the key that key gives for its item.
 */
package com.calrenia.app.ui.features

class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
