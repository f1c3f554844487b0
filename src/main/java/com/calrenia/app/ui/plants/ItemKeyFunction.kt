/*
 * Maps an index to a non-null key computed from that item.
 */
package com.calrenia.app.ui.plants

internal class ItemKeyFunction(
    private val items: List<Any>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
