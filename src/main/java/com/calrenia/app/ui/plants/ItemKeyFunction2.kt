/*
 * Turns an item-to-key lambda into an index lookup returning a non-null key.
 */
package com.calrenia.app.ui.plants

private class ItemKeyFunction2(
    private val items: List<Any>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
