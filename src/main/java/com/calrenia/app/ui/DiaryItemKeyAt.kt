/*
 * Adapts an item-based key function so a lazy list can call it by index.
 */
package com.calrenia.app.ui

import org.json.JSONObject

internal class DiaryItemKeyAt(private val key: (Any?) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
