/*
 * Packs an id, title, origin and archive timestamp into JSON, and encode and decode round-trip it
 * through a string.
 */
package com.calrenia.app.ui.features

import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.str
import org.json.JSONObject

data class AssistantBrowseReturn(val id: String, val title: String, val origin: String, val archivedTs: Long) {
    /**
     * Gives null for a blank id, whereas encode writes the object regardless.
     */
    fun row(): JSONObject? = id.takeIf { it.isNotBlank() }?.let { jsonOf("id" to it, "title" to title, "origin" to origin, "archived_ts" to archivedTs) }
    fun encode(): String = jsonOf("id" to id, "title" to title, "origin" to origin, "archived_ts" to archivedTs).toString()

    companion object {
        // A null row yields empty id and title, origin "user" and timestamp 0.
        fun from(row: JSONObject?) = AssistantBrowseReturn(row?.str("id").orEmpty(), row?.str("title").orEmpty(), row?.str("origin", "user") ?: "user", row?.optLong("archived_ts", 0) ?: 0L)
        // Blank or malformed input yields null rather than throwing.
        fun decode(value: String): AssistantBrowseReturn? {
            if (value.isBlank()) return null
            return runCatching { from(JSONObject(value)) }.getOrNull()
        }
    }
}
