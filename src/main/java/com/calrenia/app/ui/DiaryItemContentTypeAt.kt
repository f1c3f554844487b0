/*
 * Adapts an item-based content-type function so a lazy list can call it by index.
 */
package com.calrenia.app.ui

import org.json.JSONObject

internal class DiaryItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
