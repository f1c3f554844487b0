/*
 * Content type function that ignores its argument and always returns null.
 */
package com.calrenia.app.ui.features

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
