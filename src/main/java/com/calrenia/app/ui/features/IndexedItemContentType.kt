/*
 * A content type lookup that always returns null, whatever the index.
 */
package com.calrenia.app.ui.features

class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read still throws for an index out of range.
        items[index]
        return null
    }
}
