/*
 * Lets the user search diary entries and conversations, and opens a chosen result in place. Every
 * piece of screen state is held in remembered holders here. These holders are handed to
 * SearchScreenContent and to `search`, so the list, the paging position and the filters outlive a
 * trip into a detail page and back. What is drawn is chosen in order: a non-blank `eventId` shows
 * that diary entry, otherwise a non-null `message` shows that message, otherwise the search page
 * is shown. `search` sends one request per page and writes the results back into the shared
 * holders.
 */
package com.calrenia.app.ui.features

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.prettyTime
import com.calrenia.app.ui.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Search of diary entries and assistant messages; a tapped result opens its detail here. */
@Composable
internal fun SearchScreen(gateway: Gateway, onBack: () -> Unit) {
    // Holds the text being typed; `submitted` keeps the term of the last search that succeeded.
    val query = remember { mutableStateOf("") }
    val searched = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf("") }
    // Row offset of the page now shown; it changes only when a page loads successfully.
    val offset = remember { mutableIntStateOf(0) }
    val subject = remember { mutableStateOf("") }
    // Result type sent to the server, starting as "both".
    val type = remember { mutableStateOf("both") }
    val loading = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val moreResults = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val subjects = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val eventId = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    // Loads up to 500 subjects once for each gateway; a failure is ignored and leaves the subject
    // list as it was.
    LaunchedEffect(gateway) {
        runCatching { subjects.value = asRows(gateway.call("subject/list", jsonOf("limit" to 500)), "subjects") }
    }
    // Copied into a local so the null check below smart-casts; `message.value` cannot be
    // smart-cast itself.
    val opened = message.value
    if (eventId.value.isNotBlank()) {
        // Keyed on the id, so opening another entry starts again with no entry and no error.
        val event = remember(eventId.value) { mutableStateOf<JSONObject?>(null) }
        val eventError = remember(eventId.value) { mutableStateOf("") }
        LaunchedEffect(eventId.value) {
            runCatching { asObject(gateway.call("event/get", jsonOf("id" to eventId.value))) }
                .onSuccess { event.value = it }.onFailure { eventError.value = plainError(it, "Could not open the entry.") }
        }
        // The title falls back to "Diary entry" while loading or when it is blank; going back
        // clears the id, which shows the message or the search page again.
        FeaturePage(event.value?.str("title").orEmpty().ifBlank { "Diary entry" }, "", { eventId.value = "" }) {
            if (eventError.value.isNotBlank()) ErrorCard(eventError.value)
            event.value?.let { DetailFields(it) }
        }
    } else if (opened != null) {
        // `optLong` gives 0 when "ts" is absent.
        FeaturePage("Message", prettyTime(opened.optLong("ts")), { message.value = null }) {
            Text(opened.str("content", opened.str("title")))
        }
    } else FeaturePage("Search", "Diary entries and conversations", onBack) {
        // The holders are remembered above this branch, so the results stay after a detail page is
        // closed.
        with(SearchScreenContent(query, searched, submitted, offset, scope, gateway, subject, type, loading, rows, moreResults, error, subjects, eventId, message)) { Content() }
    }
}

/** Runs one page (50 rows) of a search for [term]; a blank term does nothing. */
internal fun search(
    scope: CoroutineScope, query: MutableState<String>, loading: MutableState<Boolean>, searched: MutableState<Boolean>,
    submitted: MutableState<String>, offset: MutableIntState, type: MutableState<String>, gateway: Gateway,
    subject: MutableState<String>, rows: MutableState<List<JSONObject>>, moreResults: MutableState<Boolean>,
    error: MutableState<String>, pageOffset: Int = 0, term: String = query.value.trim(),
) {
    // A blank term returns before `loading` is set, so no spinner flashes.
    if (term.isBlank()) return
    loading.value = true
    error.value = ""
    scope.launch {
        // One row past the page tells whether a next page exists.
        runCatching {
            // Asks for 51 rows: if 51 come back, 50 are shown and `moreResults` is true.
            val payload = jsonOf("query" to term, "type" to type.value, "limit" to 51, "offset" to pageOffset)
            // The subject filter is sent only when one is chosen.
            if (subject.value.isNotBlank()) payload.put("subject_id", subject.value)
            asRows(gateway.call("search", payload), "results")
        }.onSuccess {
            rows.value = it.take(50)
            moreResults.value = it.size > 50
            // These are set only on success, so a failed page request keeps the previous term and
            // offset.
            submitted.value = term
            offset.intValue = pageOffset
            searched.value = true
        }.onFailure { error.value = plainError(it, "Search failed.") }
        // Runs after success and after failure alike, so the spinner always stops.
        loading.value = false
    }
}
