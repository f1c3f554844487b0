/*
 * Extends a given comparator by breaking its ties on the id string, in descending order.
 */
package com.calrenia.app.data

import java.util.Comparator

import org.json.JSONObject

private class ThenByIdDescendingComparator(
    private val previous: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val p = previous.compare(a, b)
        // A nonzero result decides the order alone.
        if (p != 0) return p
        return compareValues(b.optString("id"), a.optString("id"))
    }
}
