/*
 * Maps an index to contentType of that item; out-of-range indexes throw.
 */
package com.calrenia.app.ui.features

class ItemContentTypeProvider<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
