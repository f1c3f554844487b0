/*
 * Ignores its argument and always returns null as the content type.
 */
package com.calrenia.app.ui.plants

private object NoItemContentType2 : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
