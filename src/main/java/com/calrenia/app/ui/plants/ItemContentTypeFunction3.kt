/*
 * Resolves content type by index; an index outside items throws IndexOutOfBoundsException.
 */
package com.calrenia.app.ui.plants

private class ItemContentTypeFunction3(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
