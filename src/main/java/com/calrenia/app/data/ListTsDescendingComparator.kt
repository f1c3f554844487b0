/*
 * Orders JSON objects by ts, descending; a missing ts is read as 0.
 */
package com.calrenia.app.data

import java.util.Comparator

import org.json.JSONObject

private class ListTsDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(b.optLong("ts"), a.optLong("ts"))
}
