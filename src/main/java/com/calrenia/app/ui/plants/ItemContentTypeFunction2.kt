/*
 * Looks up items[index] and passes it to contentType, which may return null.
 */
package com.calrenia.app.ui.plants

private class ItemContentTypeFunction2(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
