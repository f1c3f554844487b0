/*
 * Orders JSON objects newest first by last_message_ts; a missing value counts as 0.
 */
package com.calrenia.app.data

import java.util.Comparator

import org.json.JSONObject

private class LastMessageTsDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(b.optLong("last_message_ts"), a.optLong("last_message_ts"))
}
