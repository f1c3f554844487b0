/*
 * Sorts JSON objects newest first by ts; an absent ts reads as 0.
 */
package com.calrenia.app.data

import java.util.Comparator

import org.json.JSONObject

private class TsDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(b.optLong("ts"), a.optLong("ts"))
}
