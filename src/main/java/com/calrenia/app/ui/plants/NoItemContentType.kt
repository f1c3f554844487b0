/*
 * A shared stateless content-type function that gives null for every item.
 */
package com.calrenia.app.ui.plants

internal object NoItemContentType : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
