/*
 * Draws a Compose search screen for diary entries and messages, keeping no state of its own: every
 * value it shows or changes is a MutableState passed in by the caller. The query field, type chips
 * and subject picker edit that state. The keyboard action, the Search button, the error retry and
 * the paging buttons all call search, and the last three pass an explicit offset and term.
 * Changing the type or subject clears rows, searched and offset, so old results are not shown
 * under new filters. A tapped result is handed out through eventId or message.
 */
package com.calrenia.app.ui.features

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.EmptyState
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.LoadingCard
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.str

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Takes the caller's state holders rather than remembering its own, so the screen's state lasts as
 * long as the caller keeps those objects.
 */
internal class SearchScreenContent(
	private val query: MutableState<String>,
	private val searched: MutableState<Boolean>,
	private val submitted: MutableState<String>,
	private val offset: MutableIntState,
	private val scope: CoroutineScope,
	private val gateway: Gateway,
	private val subject: MutableState<String>,
	private val type: MutableState<String>,
	private val loading: MutableState<Boolean>,
	private val rows: MutableState<List<JSONObject>>,
	private val moreResults: MutableState<Boolean>,
	private val error: MutableState<String>,
	private val subjects: MutableState<List<JSONObject>>,
	private val eventId: MutableState<String>,
	private val message: MutableState<JSONObject?>,
) {
    /**
     * Has both this class and a ColumnScope as receivers, so it must be called inside a Column's
     * content, for example within with(instance) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().testTag("search-query"),
            label = { Text("Search") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                search(scope, query, loading, searched, submitted, offset, type, gateway, subject, rows, moreResults, error)
            }),
            singleLine = true,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair is the value stored in type and the label shown, and a chip is selected
            // when type equals its value.
            listOf("both" to "Everything", "events" to "Diary", "messages" to "Messages").forEach { (value, label) ->
                FilterChip(
                    selected = type.value == value,
                    onClick = {
                        // Switching the filter drops the previous results.
                        type.value = value
                        rows.value = emptyList()
                        searched.value = false
                        offset.intValue = 0
                    },
                    label = { Text(label) },
                    enabled = !loading.value,
                )
            }
        }
        // The first option maps the empty string to the whole garden, and after it come one
        // id-to-name pair for each entry in subjects.
        ChoiceField(
            "Plant or space",
            subject.value,
            listOf("" to "Whole garden") + subjects.value.map { it.str("id") to it.str("name") },
            !loading.value,
        ) {
            // Resets results the same way the chips do. moreResults and error keep their values,
            // but the pager stays hidden because searched is now false.
            subject.value = it
            searched.value = false
            rows.value = emptyList()
            offset.intValue = 0
        }
        // Enabled only when the query has non-blank text and no request is loading.
        Button(
            onClick = {
                search(scope, query, loading, searched, submitted, offset, type, gateway, subject, rows, moreResults, error)
            },
            modifier = Modifier.fillMaxWidth().testTag("search-submit"),
            enabled = query.value.isNotBlank() && !loading.value,
        ) {
            Text("Search")
        }
        // Checked apart from loading, so the error card can appear above the loading card.
        if (error.value.isNotBlank()) {
            // Passes the current offset, so a failed later page is retried at that page rather
            // than at the start.
            ErrorCard(error.value) {
                // Retry the last submitted term, or the typed one if nothing was submitted yet.
                search(
                    scope, query, loading, searched, submitted, offset, type, gateway, subject, rows, moreResults, error,
                    offset.intValue, submitted.value.ifBlank { query.value.trim() },
                )
            }
        }
        // While loading, the loading card replaces every empty state and the result list.
        if (loading.value) {
            LoadingCard()
        } else {
            // These three checks cover the cases of not yet searched, searched with no rows, and
            // searched with rows, so at most one message or header shows.
            if (searched.value && rows.value.isEmpty()) {
                EmptyState("No matches", "Try a shorter phrase or another word.", Icons.Outlined.SearchOff)
            }
            if (!searched.value) {
                EmptyState("Search diary and messages", "Enter a search term.", Icons.Outlined.ManageSearch)
            }
            if (searched.value && rows.value.isNotEmpty()) {
                Text(
                    "Results for \u201c" + submitted.value + "\u201d",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // An "event" row publishes only its id through eventId, and any other row type
            // publishes the whole JSON object through message.
            rows.value.forEach { row ->
                SurfaceCard(onClick = {
                    if (row.str("type") == "event") {
                        eventId.value = row.str("id")
                    } else {
                        message.value = row
                    }
                }) {
                    // Shows the title, or the content when the title is blank.
                    Text(row.str("title").ifBlank { row.str("content") })
                }
            }
        }
        // The pager appears after a search once there is a page behind the current one or the last
        // result set reports more.
        if (searched.value && (offset.intValue > 0 || moreResults.value)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Steps back 50 but not below zero: offset 100 gives 50, and offset 30 gives 0.
                OutlinedButton(
                    onClick = {
                        search(
                            scope, query, loading, searched, submitted, offset, type, gateway, subject, rows, moreResults, error,
                            (offset.intValue - 50).coerceAtLeast(0), submitted.value,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !loading.value && offset.intValue > 0,
                ) {
                    Text("Previous")
                }
                // Steps forward 50 with the submitted term rather than the typed one, so editing
                // the field does not change the term used for paging. It is enabled only when
                // moreResults is true.
                OutlinedButton(
                    onClick = {
                        search(
                            scope, query, loading, searched, submitted, offset, type, gateway, subject, rows, moreResults, error,
                            offset.intValue + 50, submitted.value,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !loading.value && moreResults.value,
                ) {
                    Text("Next")
                }
            }
        }
    }
}
