/*
 * A content type function that returns null for every item, null included.
 */
package com.calrenia.app.ui.features

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
