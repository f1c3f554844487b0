/*
 * Looks up items[index] and returns its key; bad indexes throw.
 */
package com.calrenia.app.ui.plants

private class ItemKeyFunction3(
    private val items: List<Any>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
