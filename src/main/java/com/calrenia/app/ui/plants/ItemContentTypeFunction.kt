/*
 * Turns an item-to-content-type lambda into an index lookup over items.
 */
package com.calrenia.app.ui.plants

internal class ItemContentTypeFunction(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
