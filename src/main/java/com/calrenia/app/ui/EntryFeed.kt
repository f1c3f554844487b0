package com.calrenia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Compose state holder, so readers recompose when any field changes.
 */
internal class EntryFeed {
    /** The entry rows being shown. */
    var rows by mutableStateOf<List<JSONObject>>(emptyList())
    /** The scope key [rows] belongs to. */
    var key by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    /** No further pages to fetch. */
    var endReached by mutableStateOf(false)
    /**
     * Errors are kept apart for the first load and for further pages.
     */
    var error by mutableStateOf<String?>(null)
    var moreError by mutableStateOf<String?>(null)
}
