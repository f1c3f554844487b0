/*
 * Content-type function that returns null for any item, so all items share one type.
 */
package com.calrenia.app.ui

internal object DiaryNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
